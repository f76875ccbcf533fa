/*
 * Shared test helpers: one local ad server per JVM, whose address is kept in host and set as the
 * advlib.host property; a wait that pumps the main looper; and lookup of views by tag.
 */
package com.elvenor.advlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import stubs.AdServer;

public class TestSupport {
    public static String host;

    /** Starts the ad-server stand-in once and points the SDK's advlib.host at it. */
    public static synchronized void startServer() throws Exception {
        if (host == null) {
            // Port 0 lets the system pick a free port, and the synchronized null check keeps a
            // second caller from starting another server.
            host = "http://localhost:" + AdServer.start(0).getAddress().getPort();
        }
        System.setProperty("advlib.host", host);
    }

    /** Runs the main looper until the background work makes done true. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // done is checked first, so a condition that is already true returns without idling;
        // otherwise the main looper is idled every 10 ms, and the test fails with "timed out"
        // after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A view of the JSON view by its id, which Paser keeps as the view's tag. */
    public static TextView find(Activity activity, String id) {
        // Returns null when no view has the tag; a tagged view that is not a TextView fails with
        // ClassCastException.
        return activity.getWindow().getDecorView().findViewWithTag(id);
    }
}
