/*
 * Tests search, tapping and the toggle across the two list screens, with lists put straight into
 * Preferences before each screen opens. The helpers here reach a row's checkbox and click it, then
 * idle the main looper so the change is handled before the next step.
 */
package com.melnerex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.melnerex.iptv.activity.MainActivity;
import com.melnerex.iptv.activity.StationListActivity;
import com.melnerex.iptv.activity.StationsActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListsTest extends ScreenTest {

    static final String CHANNELS = "[{\"name\":\"Lisboa TV\",\"url\":\"http://localhost:8089/stream/lisboa.m3u8\"},"
            + "{\"name\":\"Porto TV\",\"url\":\"http://localhost:8089/stream/porto.m3u8\"},"
            + "{\"name\":\"Rio TV\",\"url\":\"http://localhost:8089/stream/rio.m3u8\"}]";

    @Test
    public void searchFiltersEitherListByNameAndClearingRestoresIt() {
        // A playlist of source two may keep a link without a title.
        preferences().save("db_PLAYLIST", "[[{\"title\":\"News\",\"link\":\"n\"},{\"link\":\"/x.m3u8\"}]]");
        preferences().save("db_CHANNELS", CHANNELS);
        StationListActivity playlists = open(StationListActivity.class, "one", null);
        StationsActivity channels = open(StationsActivity.class, "one", "Portugal");

        // Matching ignores case: "NEW" finds News, and "po" finds Porto TV while Lisboa TV and Rio
        // TV drop out.
        search(playlists, "NEW");
        search(channels, "po");
        assertEquals(Arrays.asList("News"), shown(playlists));
        assertEquals(Arrays.asList("Porto TV"), shown(channels));
        // Only names are searched: "x" appears just in the link of the untitled row, so nothing is
        // shown.
        search(playlists, "x");
        assertEquals(Collections.emptyList(), shown(playlists));

        search(playlists, "");
        search(channels, "");
        // Clearing restores every row, and the untitled one shows as empty text.
        assertEquals(Arrays.asList("News", ""), shown(playlists));
        assertEquals(Arrays.asList("Lisboa TV", "Porto TV", "Rio TV"), shown(channels));
    }

    @Test
    public void tappingARowOfAFilteredListOpensThatRow() throws InterruptedException {
        preferences().save("db_CHANNELS", CHANNELS);
        StationsActivity channels = open(StationsActivity.class, "one", "Portugal");
        search(channels, "rio");
        // Row 0 of the filtered list is Rio TV, while row 0 of the full list would be Lisboa TV,
        // so the intent proves the tap follows what is shown.
        tap(channels, 0);
        Intent play = started();

        assertEquals("Rio TV", play.getStringExtra("name"));
        assertEquals("http://localhost:8089/stream/rio.m3u8", play.getStringExtra("url"));

        // Another group picked while the search is on shows the whole group.
        preferences().save("db_PLAYLIST", SourceOneTest.TABLES);
        StationListActivity playlists = open(StationListActivity.class, "one", null);
        search(playlists, "mus");
        ((Spinner) playlists.findViewById(R.id.playlist)).setSelection(2);
        idle();
        // Group 2 of TABLES is Portugal and Brazil, and neither matches "mus", yet row 0 is
        // Portugal.
        tap(playlists, 0);
        assertEquals("Portugal", started().getStringExtra("title"));
    }

    @Test
    public void theToggleKeepsTheUsersStations() throws InterruptedException {
        preferences().save("db_CHANNELS", CHANNELS);
        StationsActivity channels = open(StationsActivity.class, "one", "Portugal");
        // Row 1 is switched on and off again, then row 2 on, so only Rio TV should remain among
        // the user's stations; row 0 is never touched and stays clear.
        toggle(channels, 1);
        toggle(channels, 1);
        toggle(channels, 2);
        assertFalse(toggleOf(channels, 0).isChecked());

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher copies the saved stations into the channel list, so the screen it starts
        // shows exactly them, each with its toggle on.
        launcher.findViewById(R.id.my_stations).performClick();
        StationsActivity mine = open(started());
        assertEquals(Arrays.asList("Rio TV"), shown(mine));
        assertTrue(toggleOf(mine, 0).isChecked());

        // Switching off the only station empties the list on the next launch.
        toggle(mine, 0);
        launcher.findViewById(R.id.my_stations).performClick();
        assertEquals(Collections.emptyList(), shown(open(started())));
    }

    @Test
    public void theScreenRelaunchedAfterALoadReplacesTheOldOne() throws InterruptedException {
        StationsActivity old = open(StationsActivity.class, "two", "Film");
        load(old);
        StationsActivity relaunched = open(started());

        // The first screen of the class is finished once the screen started by the load opens.
        assertTrue(old.isFinishing());
        relaunched.onBackPressed();
        assertTrue(relaunched.isFinishing());
    }

    static CheckBox toggleOf(Activity screen, int position) {
        return row(screen, position).findViewById(R.id.toggle);
    }

    static void toggle(Activity screen, int position) {
        toggleOf(screen, position).performClick();
        idle();
    }
}
