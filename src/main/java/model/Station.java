/*
 * One row of either kind of saved list; Gson fills whichever fields the JSON has, and the getters
 * fall back from name to title and from url to link.
 */
package model;

/**
 * A saved playlist ({"title", "link"}) or channel ({"name", "url", "logo"}).
 */
public class Station {

    private int id;
    private String name;
    private String title;
    private String url;
    private String link;
    private String group;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name != null ? name : title;
    }

    public String getUrl() {
        return url != null ? url : link;
    }

    public String getGroup() {
        return group;
    }
}
