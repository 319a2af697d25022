/*
 * Base for screen tests: a local web server serves the sources around each test, and static
 * helpers open activities from intents, advance the main looper, and act on the options menu and
 * on the list with id rv. Since downloads run off the looper, waitFor mixes looper time with real
 * sleeps, and started takes the next launched intent from the application's queue.
 */
package com.melnerex.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import fi.iki.elonen.SimpleWebServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.Preferences;
import stubs.SourceServer;

/**
 * Runs the app's screens against the stand-in sources and works them as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    SimpleWebServer sources;

    @Before
    public void startSources() throws IOException {
        sources = SourceServer.start();
    }

    @After
    public void stopSources() {
        sources.stop();
    }

    static Preferences preferences() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> T open(Class<T> screen, String website, String title) {
        return open(new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("website", website).putExtra("title", title));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component name, so an intent caught by started can
            // be opened as the real screen; setup takes the activity through create, start and
            // resume.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs the tasks posted to the main looper that fall due within the next 50 ms of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 tries, each advancing the looper 50 ms and sleeping 20 ms of real time for
        // background threads, which gives about four seconds of real waiting before the test
        // fails.
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            idle();
            Thread.sleep(20);
        }
        fail("timed out");
    }

    // The screen that the app starts next.
    static Intent started() throws InterruptedException {
        // A one-slot array lets the lambda keep the intent it polled; getNextStartedActivity
        // removes that intent, so successive calls return successive launches.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static void load(Activity screen) {
        // Rebuilding the menu and idling makes the load item's action view exist before its button
        // is clicked.
        screen.invalidateOptionsMenu();
        idle();
        shadowOf(screen).getOptionsMenu().findItem(R.id.load).getActionView().findViewById(R.id.btn_load).performClick();
    }

    /**
     * Sets the query without submitting it, so only the text-change path of the search view runs.
     */
    static void search(Activity screen, String query) {
        ((SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        idle();
    }

    static List<String> shown(Activity screen) {
        idle();
        RecyclerView rv = screen.findViewById(R.id.rv);
        List<String> names = new ArrayList<>();
        // Only attached child views are read, so the names are the rows laid out, in child order.
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.rv)).getChildAt(position);
    }

    // A finger's tap on a row of the list.
    static void tap(Activity screen, int position) {
        RecyclerView rv = screen.findViewById(R.id.rv);
        View row = row(screen, position);
        // The row's position plus half its size is its centre in the RecyclerView's coordinates,
        // which dispatchTouchEvent on the list expects; the up follows the down by 10 ms, well
        // inside the long-press delay.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
