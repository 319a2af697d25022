/*
 * Launcher screen with three buttons: two open StationListActivity with the "website" extra set to
 * "one" or "two", and the third opens StationsActivity over the user's stations.
 */
package com.melnerex.iptv.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.melnerex.iptv.R;

import data.Preferences;

/**
 * The start: opens source one, source two and the user's stations.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.source_one).setOnClickListener(v -> openSource("one"));
        findViewById(R.id.source_two).setOnClickListener(v -> openSource("two"));
        findViewById(R.id.my_stations).setOnClickListener(v -> openMyStations());
    }

    private void openSource(String website) {
        startActivity(new Intent(this, StationListActivity.class).putExtra("website", website));
    }

    // The user's stations are shown as the channel list.
    private void openMyStations() {
        Preferences preferences = new Preferences(this);
        // This overwrites whatever channel list is stored under db_CHANNELS with the user's
        // stations, and does so before startActivity, so the copy is in place when the new screen
        // starts.
        preferences.save("db_CHANNELS", new Gson().toJson(preferences.getStations()));
        // The "fromUser" website value marks this list as the user's own rather than a source's.
        startActivity(new Intent(this, StationsActivity.class)
                .putExtra("website", "fromUser")
                .putExtra("title", getString(R.string.my_stations)));
    }
}
