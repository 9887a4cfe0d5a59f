package com.valdafen.android.runtheworld;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: starts the stub web server and points the app at it, and waits for the app's
 * background work (AsyncTasks run on real threads and post their results to the main looper).
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Call from @BeforeClass: the app reads rtw.baseUrl when each test's Application is created. */
    public static StubServer startServer() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        System.setProperty("rtw.baseUrl", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
