/*
 * Tests source one end to end against the local server. Loading its page saves the playlist groups
 * and relaunches the screen, tapping a playlist downloads and saves its channels, and tapping a
 * channel opens the viewer. Failure paths check that a stopped server or a missing file leaves
 * saved data alone and gives the expected feedback.
 */
package com.melnerex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.melnerex.iptv.activity.StationListActivity;
import com.melnerex.iptv.activity.StationsActivity;
import com.melnerex.iptv.activity.ViewerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SourceOneTest extends ScreenTest {

    /**
     * The groups expected after loading source one's page, also used by other tests as ready-made
     * saved data.
     */
    static final String TABLES = "[[{\"title\":\"News\",\"link\":\"http://localhost:8089/one/news.m3u\"},"
            + "{\"title\":\"Music\",\"link\":\"http://localhost:8089/one/music.m3u\"}],"
            + "[{\"title\":\"English\",\"link\":\"http://localhost:8089/one/english.m3u\"}],"
            + "[{\"title\":\"Portugal\",\"link\":\"http://localhost:8089/one/portugal.m3u\"},"
            + "{\"title\":\"Brazil\",\"link\":\"http://localhost:8089/one/brazil.m3u\"}]]";

    @Test
    public void loadOnThePlaylistsScreenSavesTheTablesAndRelaunches() throws InterruptedException {
        load(open(StationListActivity.class, "one", null));
        Intent relaunch = started();

        // Escaped slashes in the stored text are turned back into plain ones so it compares equal
        // to TABLES.
        assertEquals(TABLES, preferences().getSavedPlaylist().replace("\\/", "/"));
        assertEquals(StationListActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunched screen shows group 0, News and Music.
        assertEquals(Arrays.asList("News", "Music"), shown(open(relaunch)));
    }

    @Test
    public void loadOnTheChannelsScreenSavesTheTablesToo() throws InterruptedException {
        load(open(StationsActivity.class, "one", "News"));
        Intent relaunch = started();

        assertEquals(TABLES, preferences().getSavedPlaylist().replace("\\/", "/"));
        assertEquals(StationsActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch keeps the channels screen's title extra.
        assertEquals("News", relaunch.getStringExtra("title"));
    }

    @Test
    public void loadWithoutTheSourceClosesTheDialogAndKeepsTheList() throws InterruptedException {
        // With the server stopped, the load fails; the test waits for the dialog shown by the load
        // to close, then checks that the old playlists are still saved and shown and that no
        // screen was started.
        sources.stop();
        preferences().save("db_PLAYLIST", ScreensTest.PLAYLISTS);
        StationListActivity screen = open(StationListActivity.class, "one", null);
        load(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());

        assertEquals(ScreensTest.PLAYLISTS, preferences().getSavedPlaylist());
        assertEquals(Arrays.asList("News"), shown(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void openingAPlaylistSavesItsChannelsAndShowsThem() throws InterruptedException {
        preferences().save("db_PLAYLIST", TABLES);
        // Tapping row 0 opens News, whose channels are downloaded and saved before the channels
        // screen is started with that title.
        tap(open(StationListActivity.class, "one", null), 0);
        Intent channels = started();

        assertEquals("News", channels.getStringExtra("title"));
        // The saved channels keep each entry's name, URL and logo, and a channel without a logo
        // gets an empty string.
        assertEquals("[{\"name\":\"News One\",\"url\":\"http://localhost:8089/stream/news-one.m3u8\",\"logo\":\"http://localhost:8089/logo/news.png\"},"
                + "{\"name\":\"News Two\",\"url\":\"https://localhost:8089/stream/news-two.m3u8\",\"logo\":\"\"}]", preferences().getPlaylist().replace("\\/", "/"));
        assertEquals(Arrays.asList("News One", "News Two"), shown(open(channels)));
    }

    @Test
    public void aPlaylistThatFailsToDownloadShowsTheNoInternetToast() throws InterruptedException {
        // Its link names a file the server does not have, so the download fails.
        preferences().save("db_PLAYLIST", "[[{\"title\":\"Gone\",\"link\":\"http://localhost:8089/one/gone.m3u\"}]]");
        tap(open(StationListActivity.class, "one", null), 0);
        String noInternet = RuntimeEnvironment.getApplication().getString(R.string.no_internet);
        waitFor(() -> noInternet.equals(ShadowToast.getTextOfLatestToast()));

        // The failed download leaves the channel store at its empty default.
        assertEquals("[]", preferences().getPlaylist());
    }

    @Test
    public void tappingAChannelPlaysIt() throws InterruptedException {
        preferences().save("db_PLAYLIST", TABLES);
        // Row 1 of group 0 is Music, and row 1 of its channels is Jazz.
        tap(open(StationListActivity.class, "one", null), 1);
        StationsActivity channels = open(started());
        tap(channels, 1);
        Intent play = started();

        assertEquals("Jazz", play.getStringExtra("name"));
        assertEquals("http://localhost:8089/stream/jazz.m3u8", play.getStringExtra("url"));
        ViewerActivity viewer = open(play);
        assertEquals("Jazz", viewer.getTitle().toString());
        VideoView video = viewer.findViewById(R.id.video);
        // The viewer's title and stream both come from the intent's extras.
        assertEquals(Uri.parse("http://localhost:8089/stream/jazz.m3u8").toString(), shadowOf(video).getVideoURIString());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }
}
