/*
 * Runs path 1 on RunActivity with the Listener tracking service, after a stub login and download
 * in the setup. The setup records the file of every clip the media player opens into played, gives
 * every clip a length of one minute and makes binding to Listener return a service created by the
 * test. The tests then feed GPS fixes through fix and idle the main looper after each one so that
 * the service and the screen react. They check the map, the sounds, the POI, off-track and detour
 * panels, the walked distance and the end-of-run dialogs. The last two tests call the foreground
 * service and the math helpers directly.
 */
package com.valdafen.android.runtheworld;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.valdafen.android.runtheworld.bo.DistanzePointBO;
import com.valdafen.android.runtheworld.bo.MessageBO;
import com.valdafen.android.runtheworld.bo.Poi;
import com.valdafen.android.runtheworld.bo.TrackPath;
import com.valdafen.android.runtheworld.bo.TrackPoint;
import com.valdafen.android.runtheworld.service.Listener;
import com.valdafen.android.runtheworld.utils.math;
import com.valdafen.android.runtheworld.ws.MessagesWS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static android.os.Looper.getMainLooper;
import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Running a downloaded path (path 1, Via Roma, of the stub server's data). */
@RunWith(RobolectricTestRunner.class)
public class RunJobTest extends TestSupport {

    /**
     * Names of the files the media player was given, in order, read from the descriptor through /proc (Linux);
     * the off-track sound is an asset, so its file is the resource package resources.ap_.
     */
    private final List<String> played = new ArrayList<>();
    /**
     * Each fix adds 11 s to this elapsed-realtime clock, so every location is newer than the one
     * before and none share a timestamp.
     */
    private long clock = SystemClock.elapsedRealtimeNanos();

    @Before
    public void downloadPathOneAndProvideTheService() throws Exception {
        // The session is set before the download, as in the other tests.
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        downloadPath(app, "1");

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The transform gets each descriptor given to the media player. It reads the descriptor's
        // private int through reflection and resolves /proc/self/fd/N to get the file name.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                Field f = FileDescriptor.class.getDeclaredField("fd");
                f.setAccessible(true);
                String name = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).getFileName().toString();
                played.add(name);
                // The name plus offset becomes the data source key, so clips from one file at
                // different offsets stay apart.
                return name + "@" + offset;
            } catch (Exception e) {
                // A failure here ends the test instead of leaving played incomplete.
                throw new AssertionError(e);
            }
        });
        // Every clip lasts 60000 ms and needs no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Listener service = Robolectric.buildService(Listener.class).create().get();
        // Robolectric does not connect services by itself, so binding to Listener returns this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Listener.class), service.onBind(null));
    }

    private RunActivity open() {
        RunActivity run = Robolectric.buildActivity(RunActivity.class,
                new Intent(app, RunActivity.class).putExtra("pathId", "1")).setup().get();
        // currentTrack becomes 1 once path 1's main track is loaded, and the tests wait for that
        // before acting.
        waitFor(() -> app.currentTrack == 1);
        return run;
    }

    /** Skips the introduction and presses start, which binds the service. */
    private void start(RunActivity run) {
        // Skipping the intro enables the pause button, which then starts the run.
        click(run, R.id.txtSkip);
        click(run, R.id.btPause);
    }

    private static void click(RunActivity run, int id) {
        run.findViewById(id).performClick();
        // Idling runs the work the click posted before the test checks the screen.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(RunActivity run, int id) {
        return ((TextView) run.findViewById(id)).getText().toString();
    }

    /**
     * Each fix has 5 m accuracy and the next clock step. simulateLocation hands it to the
     * registered listeners.
     */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        clock += 11_000_000_000L;
        location.setElapsedRealtimeNanos(clock);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The method scans every dialog shown so far and keeps the last one still showing that
     * contains the string's text, so a newer matching dialog wins. It returns null if no match is
     * showing.
     */
    private Dialog showing(int textId) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ArrayList<View> views = new ArrayList<>();
            d.getWindow().getDecorView().findViewsWithText(views, app.getString(textId), View.FIND_VIEWS_WITH_TEXT);
            if (d.isShowing() && !views.isEmpty())
                found = d;
        }
        return found;
    }

    private Dialog dialog(int textId) {
        // waitFor only returns a boolean, so the dialog is looked up once more after the wait.
        waitFor(() -> showing(textId) != null);
        return showing(textId);
    }

    @Test
    public void aDownloadedPathIsDrawnIntroducedAndFollowed() {
        RunActivity run = open();
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) run.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        // The map draws two polylines, and the first has seven points.
        assertEquals(2, map[0].polylines.size());
        assertEquals(7, map[0].polylines.get(0).getPoints().size());
        List<Integer> icons = new ArrayList<>();
        for (Marker marker : map[0].markers)
            icons.add(marker.getIcon().getResourceId());
        // POI types 113, 104, 117, 114; the third POI (type 102) is hidden
        assertEquals(Arrays.asList(R.drawable.go, R.drawable.cultural, R.drawable.ancient_architecture, R.drawable.finish), icons);
        // The path's total is shown in kilometres with one decimal.
        assertEquals("0.9", text(run, R.id.twTotal));

        // Before the start, the waiting footer shows and the start button stays disabled until the
        // intro can be skipped.
        assertEquals(View.VISIBLE, run.findViewById(R.id.waiting_footer).getVisibility());
        assertFalse(run.findViewById(R.id.btPause).isEnabled());
        // After three seconds of looper time only the intro has been opened.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("intro.mp3"), played);
        assertTrue(ApplicationRTW.mPlayerU.isPlaying());
        start(run);
        // Starting the run stops the intro.
        assertFalse(ApplicationRTW.mPlayerU.isPlaying());
        assertEquals(View.GONE, run.findViewById(R.id.waiting_footer).getVisibility());

        // This fix is at Piazza Castello: the POI panel opens with one page and its clip is the
        // second file played.
        fix(45.0709, 7.6854);
        assertEquals(View.VISIBLE, run.findViewById(R.id.llPoi).getVisibility());
        assertEquals("Piazza Castello", text(run, R.id.twPoiName));
        assertEquals(1, ((ViewPager) run.findViewById(R.id.my_recycler_view)).getAdapter().getCount());
        assertEquals("poi_1.mp3", played.get(1));
        click(run, R.id.btClosePoi);
        // A fix about a metre away after closing the panel neither reopens it nor plays the clip
        // again, so played stays at two.
        fix(45.07089, 7.68541);
        assertEquals(View.INVISIBLE, run.findViewById(R.id.llPoi).getVisibility());
        assertEquals(2, played.size());

        fix(45.0699, 7.6847);
        fix(45.0689, 7.6839);
        // Four fixes along Via Roma add up to about 0.252 km walked.
        assertEquals(0.252, app.tracks.get(1).walked, 0.01);
        // the screen shows the progress of the fix before (0.124 km)
        assertEquals("0.1", text(run, R.id.twWalked));
        assertEquals(View.GONE, run.findViewById(R.id.llOutOfTrack).getVisibility());

        // A fix far from the route shows the off-track panel and plays the off-track sound.
        fix(45.0600, 7.6700);
        assertEquals(View.VISIBLE, run.findViewById(R.id.llOutOfTrack).getVisibility());
        assertEquals("resources.ap_", played.get(played.size() - 1));
    }

    @Test
    public void theEndOfRunDialogsFollowEachOtherAndReportTheRun() {
        RunActivity run = open();
        start(run);
        // These two fixes reach the end of the track.
        fix(45.0709, 7.6854);
        fix(45.0699, 7.6847);
        // the service has marked the end of the track: the profile icon now ends the run
        click(run, R.id.action_profile);
        // The first btn2 closes the share dialog and the comment dialog follows. There, btn1
        // closes it and the rate dialog follows.
        Dialog share = dialog(R.string.alert_share_title);
        share.findViewById(R.id.btn2).performClick();
        assertFalse(share.isShowing());
        Dialog comment = dialog(R.string.alert_post_comment_text);
        comment.findViewById(R.id.btn1).performClick();
        assertFalse(comment.isShowing());
        dialog(R.string.alert_rate_text).dismiss();

        // over 3 miles: leaving reports the completed path before the exit dialog
        app.tracks.get(1).walked = 5.0;
        run.onBackPressed();
        assertEquals("Press once again to exit", ShadowToast.getTextOfLatestToast());
        // The first back press only shows the toast. The second starts the report, and the exit
        // dialog appears only once the server has answered.
        run.onBackPressed();
        assertNull(showing(R.string.alert_exit_title));
        Dialog exit = dialog(R.string.alert_exit_title);
        // no error message came back from the server
        assertEquals("Press once again to exit", ShadowToast.getTextOfLatestToast());
        // btn1 of the exit dialog leads back into the share, comment and rate sequence.
        exit.findViewById(R.id.btn1).performClick();
        assertFalse(exit.isShowing());
        share = dialog(R.string.alert_share_title);
        share.findViewById(R.id.btn1).performClick();
        comment = dialog(R.string.alert_post_comment_text);
        assertFalse(share.isShowing());
        // the server refuses an empty comment: the loading dialog closes and the comment dialog stays
        comment.findViewById(R.id.btn2).performClick();
        // Sending the comment opens a loading dialog, which is the latest dialog at this point.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertTrue(comment.isShowing());
        ((EditText) comment.findViewById(R.id.etMessage)).setText("Great run");
        comment.findViewById(R.id.btn2).performClick();
        Dialog rate = dialog(R.string.alert_rate_text);

        final List<List<MessageBO>> walls = new ArrayList<>();
        // The path's message wall is fetched through MessagesWS to check that the comment reached
        // the server under the session's nickname.
        MessagesWS messages = new MessagesWS(app, app, "1");
        messages.setOnMessagesListener((list, code) -> walls.add(list));
        messages.execute();
        waitFor(() -> !walls.isEmpty());
        MessageBO last = walls.get(0).get(walls.get(0).size() - 1);
        assertEquals("Great run", last.text);
        assertEquals("Runner", last.userName);

        // btn2 of the rate dialog finishes the run screen.
        rate.findViewById(R.id.btn2).performClick();
        assertTrue(run.isFinishing());
    }

    @Test
    public void aPathWithoutARouteFileAndAMapWithoutAFixLeaveTheScreenUp() {
        // path 9 was never saved: the route file is missing and no track is loaded
        Robolectric.buildActivity(RunActivity.class, new Intent(app, RunActivity.class).putExtra("pathId", "9")).setup();
        // A zoom level of 13 is what the test waits for to know that the path 9 screen has
        // finished its setup without a route.
        waitFor(() -> app.zoomLevel == 13);
        assertEquals(0, app.currentTrack);

        RunActivity run = open();
        start(run);
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) run.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(getMainLooper()).idle();
        // A null location from the map must not stop the screen: the next fix still opens the POI
        // panel.
        map[0].myLocationChangeListener.onMyLocationChange(null);
        fix(45.0709, 7.6854);
        assertEquals("Piazza Castello", text(run, R.id.twPoiName));
    }

    @Test
    public void aRecreatedRunKeepsItsControls() {
        ActivityController<RunActivity> controller = Robolectric.buildActivity(RunActivity.class,
                new Intent(app, RunActivity.class).putExtra("pathId", "1")).setup();
        waitFor(() -> app.currentTrack == 1);
        start(controller.get());
        // After recreate, the new activity must still know that the run has started: pause is
        // enabled and pressing it shows the pause toast.
        controller.recreate();
        RunActivity run = controller.get();
        shadowOf(getMainLooper()).idle();
        assertTrue(run.findViewById(R.id.btPause).isEnabled());
        click(run, R.id.btPause);
        assertEquals(app.getString(R.string.client_pause), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServiceTakesASideTrackOnceAndResumesAfterPause() {
        RunActivity run = open();
        start(run);
        // While paused, a fix at Piazza Castello plays nothing. After resuming, the same fix plays
        // poi_1.mp3.
        click(run, R.id.btPause);
        assertEquals(app.getString(R.string.client_pause), ShadowToast.getTextOfLatestToast());
        fix(45.0709, 7.6854);
        assertFalse(played.contains("poi_1.mp3"));
        click(run, R.id.btPause);
        fix(45.0709, 7.6854);
        assertTrue(played.contains("poi_1.mp3"));

        // This fix moves the run onto track 2, the side track.
        fix(45.06772, 7.68295);
        assertEquals(2, app.currentTrack);
        fix(45.068, 7.6845);
        // The shorter/further panel names the detour.
        assertEquals(View.VISIBLE, run.findViewById(R.id.llShorterFurther).getVisibility());
        assertEquals("Via Roma detour", text(run, R.id.twShorterFurtherName));
        // Back on the main route, the run returns to track 1. A second fix at the side track's
        // point keeps track 1, so the side track is taken only once.
        fix(45.0683, 7.6862);
        assertEquals(1, app.currentTrack);
        fix(45.06772, 7.68295);
        assertEquals(1, app.currentTrack);
    }

    @Test
    public void aCheckedPoiSpeaksOnlyAfterAnEarlierOneAndMilesAreShown() {
        app.loginBO.um = "MI";
        RunActivity run = open();
        assertEquals("Mi", text(run, R.id.txtUM));
        // In miles the total reads 0.6, since about 0.9 km is about 0.56 mi.
        assertEquals("0.6", text(run, R.id.twTotal));
        start(run);

        Poi walls = app.lPoi.get(3);
        // With toCheck set to 1, the walls POI speaks only after an earlier POI has been played.
        walls.toCheck = 1;
        // two far POIs in front: the Roman walls come fifth, after Piazza Castello
        app.lPoi.add(0, new Poi(new LatLng(0, 0), "", "", "x1", false, 102, 0));
        app.lPoi.add(0, new Poi(new LatLng(0, 0), "", "", "x2", false, 102, 0));
        fix(45.0653, 7.6809);
        assertFalse(played.contains("poi_3.mp3"));
        // The walls are marked unplayed again and the POI at index 2 is marked played, so the
        // repeated fix meets the condition and poi_3.mp3 plays.
        walls.played = false;
        app.lPoi.get(2).played = true;
        fix(45.06531, 7.68091);
        assertTrue(played.contains("poi_3.mp3"));
    }

    @Test
    public void theServiceTracksInTheForegroundWithTheAppsIcon() {
        Listener service = Robolectric.buildService(Listener.class).create().get();
        // The service starts in the foreground with a notification that has a small icon.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void mathMeasuresInterpolatesAndFindsTheNearestTrackPoint() {
        LatLng a = new LatLng(45.0, 7.0);
        LatLng b = new LatLng(45.001, 7.0);
        // A step of 0.001° in latitude measures 0.1112 km. Interpolating with 50 gives a point
        // 0.05 km from a, so the third argument acts as metres along a to b.
        assertEquals(0.1112, math.getSide(a, b), 0.0001);
        assertEquals(0.05, math.getSide(a, math.interpolate(a, b, 50)), 0.0001);

        TrackPath track = new TrackPath("", "");
        // The points lie 0.001° apart, with cumulative distances 0, 0.1112 and 0.2224 km.
        for (int i = 0; i < 3; i++)
            track.trackPoints.add(new TrackPoint(new LatLng(45.0 + i * 0.001, 7.0), i * 0.1112));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.00201);
        location.setLongitude(7.0);
        // walked 0: the points near the start are searched first, then all of them
        DistanzePointBO found = math.findCurrentPoint(location, track);
        // The fix at 45.00201 is nearest to point 2 at 45.002, about 0.0011 km (1.1 m) away.
        assertEquals(2, found.point);
        assertEquals(0.0011, found.distanse, 0.0001);
    }
}
