/*
 * Checks the source named "two" on both list screens. A load fetches its playlists and saves them,
 * then relaunches the same screen with the "website" or "title" extra kept. With the source
 * stopped, the dialogs still close, "[]" is saved and nothing starts. Once playlists are saved,
 * tapping a playlist either plays its only channel or opens a channels screen.
 */
package com.melnerex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import android.content.Intent;

import com.melnerex.iptv.activity.StationListActivity;
import com.melnerex.iptv.activity.StationsActivity;
import com.melnerex.iptv.activity.ViewerActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SourceTwoTest extends ScreenTest {

    /**
     * The playlists as the tests expect them saved: an outer JSON array holding one array of
     * title/link objects, in the order Sport, Film, with links relative to the source.
     */
    static final String PLAYLISTS = "[[{\"title\":\"Sport\",\"link\":\"/sport.m3u8\"},{\"title\":\"Film\",\"link\":\"/film.m3u8\"}]]";

    @Test
    public void loadOnThePlaylistsScreenFillsTheCountryGroup() throws InterruptedException {
        load(open(StationListActivity.class, "two", null));
        Intent relaunch = started();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The saved JSON may escape forward slashes as "\/", so they are turned back before
        // comparing with PLAYLISTS.
        assertEquals(PLAYLISTS, preferences().getSavedPlaylist().replace("\\/", "/"));
        assertEquals("two", relaunch.getStringExtra("website"));
        // Opening the relaunch intent must list the saved titles in their saved order.
        assertEquals(Arrays.asList("Sport", "Film"), shown(open(relaunch)));
    }

    @Test
    public void loadOnTheChannelsScreenSavesThePlaylistsToo() throws InterruptedException {
        load(open(StationsActivity.class, "two", "Film"));
        Intent relaunch = started();

        assertEquals(PLAYLISTS, preferences().getSavedPlaylist().replace("\\/", "/"));
        assertEquals(StationsActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("Film", relaunch.getStringExtra("title"));
    }

    @Test
    public void loadWithoutTheSourceClosesTheDialogOnEitherScreen() throws InterruptedException {
        // With the server stopped the source cannot be reached, yet each screen must still close
        // its dialog.
        sources.stop();
        load(open(StationListActivity.class, "two", null));
        Dialog playlists = ShadowDialog.getLatestDialog();
        load(open(StationsActivity.class, "two", "Film"));
        Dialog channels = ShadowDialog.getLatestDialog();
        // The dialogs may close after load returns, so the test waits for both before asserting.
        waitFor(() -> !playlists.isShowing() && !channels.isShowing());

        assertEquals("[]", preferences().getSavedPlaylist());
        // Null means the failed loads started no activity, not even a relaunch.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPlaylistOfOneChannelPlaysIt() throws InterruptedException {
        // Seeds the saved playlists under "db_PLAYLIST", so the screen lists them without loading.
        preferences().save("db_PLAYLIST", PLAYLISTS);
        // Index 0 is Sport, whose playlist holds one channel, so the tap goes straight to the
        // viewer with that channel's name and stream URL on the local server.
        tap(open(StationListActivity.class, "two", null), 0);
        Intent play = started();

        assertEquals(ViewerActivity.class.getName(), play.getComponent().getClassName());
        // The name may carry surrounding whitespace, so it is trimmed first.
        assertEquals("Sport One", play.getStringExtra("name").trim());
        assertEquals("http://localhost:8089/stream/sport-one.mpd", play.getStringExtra("url"));
    }

    @Test
    public void aPlaylistOfSeveralChannelsOpensThem() throws InterruptedException {
        preferences().save("db_PLAYLIST", PLAYLISTS);
        // Index 1 is Film, whose playlist has three channels, so a channels screen titled Film
        // opens instead of the viewer.
        tap(open(StationListActivity.class, "two", null), 1);
        Intent channels = started();

        assertEquals("Film", channels.getStringExtra("title"));
        List<String> names = shown(open(channels));
        names.replaceAll(String::trim);
        assertEquals(Arrays.asList("Film One", "Film Two", "Classics"), names);
    }
}
