package com.valdafen.android.runtheworld;

import android.os.Looper;

import com.valdafen.android.runtheworld.utils.ZipUtils;
import com.valdafen.android.runtheworld.ws.DownloadWS;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the web service: starts the stub server for the test class and points
 * the app at it. Also waits for the app's background work (AsyncTasks run on real threads and post their
 * results to the main looper).
 */
public abstract class TestSupport {

    protected static StubServer server;

    protected final ApplicationRTW app = (ApplicationRTW) RuntimeEnvironment.getApplication();

    /** The app reads rtw.baseUrl when each test's Application is created, after this has run. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, new File("stubs/server/data"));
        System.setProperty("rtw.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Downloads a path for app.loginBO with the app's DownloadWS and unzips it into the files folder. */
    static void downloadPath(ApplicationRTW app, String pathId) throws Exception {
        final String[] zip = new String[1];
        DownloadWS download = new DownloadWS(app, app, "en-GB", pathId);
        download.setOnDownloaded((filename, code) -> zip[0] = filename);
        download.execute();
        waitFor(() -> zip[0] != null);
        ZipUtils.unzip(app, new File(zip[0]));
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
