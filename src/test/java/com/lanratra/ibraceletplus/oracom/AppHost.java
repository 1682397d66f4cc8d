package com.lanratra.ibraceletplus.oracom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.standin.StandInServer;

/** What the app's host gives every test: the stand-in server and band, and a way to wait. */
public class AppHost {

    public static StandInBand start() {
        StandInServer.start();
        return new StandInBand(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds; the app's HTTP calls run on real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
