/*
 * Exercises offline use of saved paths against the stub server. save opens a path's detail screen
 * and presses run, which stores the path before the run screen is started. Tests then browse
 * categories, cities, paths, detail and run, or the offline list, from that stored data. The
 * static position is set before each test and cleared after it. A test that stops the server sets
 * stopped, so tearDown starts the server again. next waits for a started intent, checks its class
 * and builds that activity, so each step of a chain is a real built screen.
 */
package com.valdafen.android.runtheworld;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.PathBO;
import com.valdafen.android.runtheworld.utils.OfflineUtils;
import com.valdafen.android.runtheworld.ws.CitiesWS;
import com.valdafen.android.runtheworld.ws.CityWS;
import com.valdafen.android.runtheworld.ws.PathWS;
import com.valdafen.android.runtheworld.ws.PathsWS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paths saved through the download chain are browsed and run without the server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest extends TestSupport {

    /**
     * Set by the test that stops the server. tearDown restarts the server and clears this flag.
     */
    private static boolean stopped;

    @Before
    public void setUp() {
        // The detail screen's PathWS sends the device's position while online.
        ApplicationRTW.position = new LatLng(45.07, 7.68);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so a later test does not inherit this test's device position.
        ApplicationRTW.position = null;
        // The next test's Application reads the new server's address.
        if (stopped) {
            startServer();
            stopped = false;
        }
    }

    /** Saves a path as a user does: the detail screen's run button downloads it, then opens the run screen. */
    private void save(String pathId) {
        Intent intent = new Intent(app, PathDetailActivity.class).putExtra("pathId", pathId);
        PathDetailActivity detail = Robolectric.buildActivity(PathDetailActivity.class, intent).setup().get();
        Button run = detail.findViewById(R.id.btRun);
        // Waits for the run button to turn enabled before pressing it.
        waitFor(run::isEnabled);
        run.performClick();
        // The path counts as saved once the run screen's intent is queued.
        waitFor(() -> shadowOf(detail).getNextStartedActivity() != null);
    }

    private static AlertDialog latestDialog() {
        // Returns null when no dialog has been shown, which the offline test's wait condition
        // relies on.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        // The poll consumes the queued intent, so it is kept on the poll that finds it.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    private static View row(ListView list, int position) {
        // Inflates a row with no recycled view, so the row can be read and clicked without laying
        // out the list.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void withTheServerStoppedTheSavedPathIsBrowsedAndRun() throws Exception {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        save("1");
        // Stopping the server after the save means every later read must come from stored files.
        server.stop();
        stopped = true;

        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // The offline icon is visible because a path has been saved.
        assertEquals(View.VISIBLE, category.actionOffline.getVisibility());
        waitFor(() -> latestDialog() != null);
        assertEquals("There is no connection.\nDo you want to run offline?", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CitiesActivity cities = next(category, CitiesActivity.class);
        // The profile action is hidden while browsing offline.
        assertEquals(View.GONE, cities.actionProfile.getVisibility());
        ListView cityList = cities.findViewById(R.id.cityList);
        waitFor(() -> cityList.getAdapter().getCount() > 0);
        assertEquals(1, cityList.getAdapter().getCount());
        View city = row(cityList, 0);
        assertEquals("Torino", ((TextView) city.findViewById(R.id.twCityName)).getText().toString());
        city.performClick();

        PathsActivity paths = next(cities, PathsActivity.class);
        ListView pathList = paths.findViewById(R.id.pathList);
        // The adapter count includes header views, so headers are subtracted, and the first path
        // row sits at position getHeaderViewsCount().
        waitFor(() -> pathList.getAdapter().getCount() > pathList.getHeaderViewsCount());
        assertEquals(1, pathList.getAdapter().getCount() - pathList.getHeaderViewsCount());
        row(pathList, pathList.getHeaderViewsCount()).performClick();

        PathDetailActivity detail = next(paths, PathDetailActivity.class);
        Button run = detail.findViewById(R.id.btRun);
        waitFor(run::isEnabled);
        assertEquals("Via Roma", ((TextView) detail.findViewById(R.id.twPathName)).getText().toString());
        run.performClick();

        RunActivity runScreen = next(detail, RunActivity.class);
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) runScreen.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // The saved GeoJSON holds the main track and a side track.
        waitFor(() -> map[0] != null && map[0].polylines.size() == 2);
        // Checks the first point of the first polyline to four decimal places.
        assertEquals(45.0709, map[0].polylines.get(0).getPoints().get(0).getLatitude(), 1e-4);
    }

    @Test
    public void withNothingSavedOfflineModeSaysSoAndCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With nothing saved, the login screen hides its offline button.
        assertEquals(View.GONE, login.findViewById(R.id.btOffline).getVisibility());
        // Calls the connection-error handler directly with code 500 to raise the offline question.
        login.ConnectionErrorGoOffline(500);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CitiesActivity cities = next(login, CitiesActivity.class);
        waitFor(cities::isFinishing);
        // CitiesActivity finds no saved paths, shows this toast and finishes.
        assertEquals("You have no offline paths saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedPathOffersOfflineModeOnTheIconAndTheLoginScreen() {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        save("1");
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        category.actionOffline.performClick();
        assertEquals("Access saved runs?", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(category, CitiesActivity.class);
        assertTrue(ApplicationRTW.offline);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Building LoginActivity turns offline mode off, and its offline button turns it back on.
        assertFalse(ApplicationRTW.offline);
        View offline = login.findViewById(R.id.btOffline);
        assertEquals(View.VISIBLE, offline.getVisibility());
        offline.performClick();
        next(login, CitiesActivity.class);
        assertTrue(ApplicationRTW.offline);
    }

    @Test
    public void offlineActivityListsTheSavedPathsAndRunsOne() {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        save("1");
        save("3");
        // A directory with no saved JSON must add no row, so two rows are expected from three
        // directories.
        assertTrue(new File(app.getFilesDir(), "7").mkdir());

        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        ListView list = offline.findViewById(R.id.pathList);
        assertEquals(2, list.getAdapter().getCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.twPathName)).getText().toString());
        }
        // Compared as a set, because the test does not fix the list order.
        assertEquals(new HashSet<>(List.of("Via Roma", "Via Dante")), names);

        View first = row(list, 0);
        first.performClick();
        Intent run = shadowOf(offline).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        // The run screen receives the path id shown in the clicked row.
        assertEquals(((TextView) first.findViewById(R.id.twPathId)).getText().toString(), run.getStringExtra("pathId"));
    }

    @Test
    public void aSavedPathKeepsTheAccentsOfItsTitle() throws Exception {
        File dir = new File(app.getFilesDir(), "5");
        assertTrue(dir.mkdir());
        // Writes the stub server's path 1 JSON as saved path 5 under a directory named 5, with an
        // accented title encoded in UTF-8, so the list must decode it as UTF-8.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/paths/1.json")), StandardCharsets.UTF_8);
        Files.write(new File(dir, "5.json").toPath(), json.replaceFirst("Via Roma", "Caff\u00e8 Torino").getBytes(StandardCharsets.UTF_8));

        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        View row = row(offline.findViewById(R.id.pathList), 0);
        assertEquals("Caff\u00e8 Torino", ((TextView) row.findViewById(R.id.twPathName)).getText().toString());
    }

    @Test
    public void offlineWebServicesReadTheSavedJson() {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
        save("1");
        save("3");
        // Set directly, so the web service classes read the saved JSON instead of calling the
        // server.
        ApplicationRTW.offline = true;

        Object[] got = new Object[4];
        CitiesWS cities = new CitiesWS(app, app, "en-GB", "2");
        // Each listener fills its own slot, and the wait ends once all three have answered, in any
        // order.
        cities.setOnCitiesListener((list, code) -> got[0] = list);
        cities.execute();
        CityWS city = new CityWS(app, app, "en-GB", "1");
        city.setOnCityListener((c, code) -> got[1] = c);
        city.execute();
        PathWS path = new PathWS(app, app, "en-GB", "1", null);
        path.setOnPathsListener((p, code) -> got[2] = p);
        path.execute();
        waitFor(() -> got[0] != null && got[1] != null && got[2] != null);

        // Offline the category is not asked: both saved cities come (online, category 2 gives Milano alone).
        @SuppressWarnings("unchecked")
        List<CityBO> cityList = (List<CityBO>) got[0];
        assertEquals(2, cityList.size());
        assertEquals("Torino", cityList.get(0).name);
        assertEquals("Milano", cityList.get(1).name);
        CityBO torino = (CityBO) got[1];
        assertEquals("Torino", torino.name);
        assertEquals("Via Roma", ((PathBO) got[2]).name);

        // Takes the Torino object returned by CityWS. Of the two saved paths, only path 1 comes
        // back for it.
        PathsWS paths = new PathsWS(app, app, "en-GB", torino, null);
        paths.setOnPathsListener((list, code) -> got[3] = list);
        paths.execute();
        waitFor(() -> got[3] != null);
        @SuppressWarnings("unchecked")
        List<PathBO> pathList = (List<PathBO>) got[3];
        assertEquals(1, pathList.size());
        assertEquals("1", pathList.get(0).pathId);
    }

    @Test
    public void aPathWithoutItsSavedRouteDefinesNoMapArea() {
        // Path 9 was never saved, so no route is stored for it.
        OfflineUtils.pathBO = new PathBO("9", "Nowhere", "", "", "0.9", 4, "1", "", "", "", "", 45, 7, 15, "1", "");
        OfflineUtils.context = app;
        // DownloadOfflineMap gets no arguments here, and the path and context are set statically
        // just before it runs.
        AsyncTask<Void, Void, LatLngBounds> task = new OfflineUtils.DownloadOfflineMap().execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // -1 means no answer yet. onList replaces it with the region count, while onError leaves
        // it unchanged, so an error makes the wait run out.
        int[] regions = {-1};
        OfflineManager.getInstance(app).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                regions[0] = offlineRegions.length;
            }

            @Override
            public void onError(String error) {
            }
        });
        waitFor(() -> regions[0] >= 0);
        // Without a saved route there are no bounds, so no offline region is created.
        assertEquals(0, regions[0]);
    }
}
