/*
 * Tests the launcher's three buttons and what each list screen shows from data saved in
 * Preferences, along with how each screen closes and whether it offers the load item.
 */
package com.melnerex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Spinner;

import com.melnerex.iptv.activity.MainActivity;
import com.melnerex.iptv.activity.StationListActivity;
import com.melnerex.iptv.activity.StationsActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ScreensTest extends ScreenTest {

    /**
     * Three groups of playlists; only group 2 has more than one entry, which lets the spinner test
     * tell the groups apart.
     */
    static final String PLAYLISTS = "[[{\"title\":\"News\",\"link\":\"http://localhost:8089/one/news.m3u\"}],"
            + "[{\"title\":\"English\",\"link\":\"http://localhost:8089/one/english.m3u\"}],"
            + "[{\"title\":\"Portugal\",\"link\":\"p\"},{\"title\":\"Brazil\",\"link\":\"b\"}]]";

    @Test
    public void launcherOpensBothSourcesAndTheUsersStations() throws InterruptedException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.source_one).performClick();
        // Each started call takes the next launch in order, so the three intents match the three
        // clicks.
        Intent one = started();
        launcher.findViewById(R.id.source_two).performClick();
        Intent two = started();
        launcher.findViewById(R.id.my_stations).performClick();
        Intent mine = started();

        assertEquals(StationListActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("one", one.getStringExtra("website"));
        assertEquals("two", two.getStringExtra("website"));
        assertEquals(StationsActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("fromUser", mine.getStringExtra("website"));
    }

    @Test
    public void playlistsScreenShowsTheGroupTheSpinnerPicks() {
        // With nothing saved, the playlist store reads as an empty array, so the screen shows no
        // rows.
        assertEquals(Collections.emptyList(), shown(open(StationListActivity.class, "one", null)));

        preferences().save("db_PLAYLIST", PLAYLISTS);
        StationListActivity screen = open(StationListActivity.class, "one", null);
        assertEquals(Arrays.asList("News"), shown(screen));
        ((Spinner) screen.findViewById(R.id.playlist)).setSelection(2);
        // Selecting spinner index 2 shows the third group, Portugal and Brazil, in place of the
        // first.
        assertEquals(Arrays.asList("Portugal", "Brazil"), shown(screen));

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void channelsScreenShowsTheSavedChannelsUnderItsTitle() {
        preferences().save("db_CHANNELS", "[{\"name\":\"News One\",\"url\":\"http://a\",\"logo\":\"\"},{\"name\":\"News Two\",\"url\":\"http://b\",\"logo\":\"\"}]");
        StationsActivity screen = open(StationsActivity.class, "one", "News");
        assertEquals(Arrays.asList("News One", "News Two"), shown(screen));
        // The action bar title comes from the "title" extra.
        assertEquals("News", screen.getSupportActionBar().getTitle().toString());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.load));

        // An up press from the action bar finishes the screen, as back does.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        screen.onOptionsItemSelected(up);
        assertTrue(screen.isFinishing());

        StationsActivity mine = open(StationsActivity.class, "fromUser", "My stations");
        // A screen opened with website "fromUser" has no load item, unlike one opened for a
        // source.
        assertNull(shadowOf(mine).getOptionsMenu().findItem(R.id.load));
    }
}
