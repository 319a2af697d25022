/*
 * Wraps the private SharedPreferences file named "iptv", storing each list as a JSON string under
 * its own key; every instance opened on that name sees the same values.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the app's lists as JSON text by key. A list not saved yet is an empty array.
 */
public class Preferences {

    public static final String STATIONS = "db_STATIONS";

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences("iptv", Context.MODE_PRIVATE);
    }

    public void save(String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after a save sees the new text.
        preferences.edit().putString(key, value).apply();
    }

    // The playlists of a source, an array of groups.
    public String getSavedPlaylist() {
        return preferences.getString("db_PLAYLIST", "[]");
    }

    // The channels of the playlist opened last.
    public String getPlaylist() {
        return preferences.getString("db_CHANNELS", "[]");
    }

    // The user's stations.
    public List<StationRecord> getStations() {
        // Arrays.asList gives a fixed-size list; wrapping it in an ArrayList lets callers such as
        // Iptv.onEvent remove and add entries.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(preferences.getString(STATIONS, "[]"), StationRecord[].class)));
    }
}
