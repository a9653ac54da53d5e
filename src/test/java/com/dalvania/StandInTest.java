package com.dalvania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dalvania.controller.Controller;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.stubs.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the job tests: the stand-in server runs in-process on a free port (one per JVM, the
 * app's dalvania.server points at it, and both take dorvaro.key) and goes back to its seed before
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /** The seeded customer. */
    protected static final String MOBILE = "9876543210", PASSWORD = "secret12";

    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("dalvania.server", server.baseUrl());
            System.setProperty("dorvaro.key", "stand-in-key");
        } else {
            server.reset();
        }
    }

    /** Runs job with the stand-in stopped, so requests fail as with the server down, then restarts it. */
    protected static void whileDown(Runnable job) throws IOException {
        int port = new URL(server.baseUrl()).getPort();
        server.stop();
        try {
            job.run();
        } finally {
            server = StubServer.start(port);
        }
    }

    /**
     * Cancels the requests still under way and lets pictures on their way land (a reply landing
     * after the test would reach its dead screens while the next test starts), and stops the
     * test's Volley threads.
     */
    @After
    public void stopRequests() throws Exception {
        Field queue = Controller.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        RequestQueue requests = (RequestQueue) queue.get(Controller.getInstance());
        if (requests != null) {
            requests.cancelAll(request -> true);
            requests.stop();
        }
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Stores the seeded customer as logged in, as LoginActivity does. */
    protected static void logIn() {
        put("person_id", "7");
        put("first_name", "Asha");
        put("last_name", "Verma");
        put("mobile", MOBILE);
    }

    protected static void put(String key, String value) {
        PreferenceHelper.putToPreference(RuntimeEnvironment.getApplication(), key, value);
    }

    /**
     * Runs the main looper, its clock 50 ms on for every 10 ms, until done holds, while the
     * stand-in answers on Volley's threads.
     */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at position of a list, scrolled into view and laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row with real touch events, as RecyclerItemClickListener needs. */
    protected static void tap(RecyclerView list, int position) {
        View v = row(list, position);
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String pref(String key) {
        return PreferenceHelper.getFromPreference(RuntimeEnvironment.getApplication(), key, null);
    }

    /** The text of the TextView id inside view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** GETs a page from the stand-in and returns its body. */
    protected static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits for the app to start an activity and returns its intent. */
    protected static Intent awaitStarted() {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
