/*
 * Gson target for a saved list nested under a "data" key.
 */
package model;

import java.util.List;

/**
 * A saved list wrapped as {"data": [...]}.
 */
public class StationList {

    private List<Station> data;

    public List<Station> getData() {
        return data;
    }
}
