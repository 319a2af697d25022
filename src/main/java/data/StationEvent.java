/*
 * Immutable message carried by EventBus: an action, create or delete, and the StationRecord it
 * applies to, which subscribers match by URL.
 */
package data;

/**
 * Asks for a station to be added to, or removed from, the user's stations.
 */
public class StationEvent {

    public enum Action {
        CREATE_STATION,
        DELETE_STATION
    }

    private final Action action;
    private final StationRecord station;

    public StationEvent(Action action, StationRecord station) {
        this.action = action;
        this.station = station;
    }

    public Action getAction() {
        return action;
    }

    public StationRecord getStation() {
        return station;
    }
}
