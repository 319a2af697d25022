/*
 * Holds app-wide state: the latest screen of each activity class, and the user's stations, which
 * it rewrites in Preferences whenever a StationEvent is posted on the shared EventBus. Registering
 * with the bus in onCreate means events are handled for the whole life of the process.
 */
package com.melnerex.iptv;

import android.app.Activity;
import android.app.Application;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import data.EventBus;
import data.Preferences;
import data.StationEvent;
import data.StationRecord;

/**
 * The application: keeps the user's stations and one screen of each kind.
 */
public class Iptv extends Application implements EventBus.Subscriber {

    private final Map<Class<?>, Activity> activities = new HashMap<>();
    private Preferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new Preferences(this);
        EventBus.instance.register(this);
    }

    // Finishes the screen of the same class registered before, which a relaunch replaces.
    public void registerActivity(Activity activity) {
        Activity previous = activities.put(activity.getClass(), activity);
        if (previous != null && previous != activity) {
            previous.finish();
        }
    }

    // Adds a station to the user's stations, once per URL, or removes it.
    @Override
    public void onEvent(StationEvent event) {
        List<StationRecord> stations = preferences.getStations();
        // Removing by URL first makes a repeated CREATE_STATION keep one entry and lets
        // DELETE_STATION remove every copy; for example, adding a URL twice and then deleting it
        // once leaves none.
        stations.removeIf(record -> record.getUrl().equals(event.getStation().getUrl()));
        if (event.getAction() == StationEvent.Action.CREATE_STATION) {
            stations.add(event.getStation());
        }
        preferences.save(Preferences.STATIONS, new Gson().toJson(stations));
    }
}
