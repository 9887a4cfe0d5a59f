/*
 * Runs the browsing screens under Robolectric on an 800dp-high screen. Each screen is built with
 * buildActivity(...).setup() from the intent the previous one started, and waitFor holds until the
 * asynchronous web answers and Glide images have arrived. The flow tests first give the device a
 * location through locate and a session through login. The names and ids they check, Milano with
 * Via Dante as path 3 and Torino with path 1, come from the server's answers. The remaining tests
 * cover the city and path adapters and ZipUtils' handling of bad, cut and bundled zips.
 */
package com.valdafen.android.runtheworld;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.valdafen.android.runtheworld.adapters.PathAdapter;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.bo.PathBO;
import com.valdafen.android.runtheworld.utils.ZipUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 8: categories and the nearest city, cities, paths, path detail and its download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class BrowseJobTest extends TestSupport {


    /** Gives the device a last known fix, which MainActivity puts into ApplicationRTW.position. */
    private void locate(double lat, double lon) {
        // MainActivity is built only so its onCreate copies this shadowed fix into
        // ApplicationRTW.position.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Without stored credentials it asks LoginActivity for a login.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private void login() {
        // Sets the session directly instead of going through the login screens.
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for Glide to put the server's image (not the error image) into the view. */
    private static void waitForImage(ImageView view) {
        waitFor(() -> view.getDrawable() != null);
        // A drawable made from the error resource carries that resource id, so this proves the
        // server's image was shown.
        assertNotEquals(R.drawable.rtw_ios_1024_notransp, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private Intent startedIntent(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so repeated calls check later
        // starts in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void categoriesLeadToCitiesPathsAndAPathsDetailWithItsMessages() {
        // A fix in Milan, so the categories screen shows Milano as the nearest city.
        locate(45.4642, 9.1900);
        login();

        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        ListView categoryList = categories.findViewById(R.id.categoryList);
        // The category rows and the nearest city arrive in separate answers, so the wait covers
        // both.
        waitFor(() -> categoryList.getChildCount() == 2
                && categories.findViewById(R.id.cityNearest).getVisibility() == View.VISIBLE);
        assertEquals("City runs", text(categoryList.getChildAt(0), R.id.twCategoryName));
        assertEquals("Art runs", text(categoryList.getChildAt(1), R.id.twCategoryName));
        assertEquals("Milano", text(categories.getWindow().getDecorView(), R.id.twCityName));
        waitForImage((ImageView) categories.findViewById(R.id.cityImage));
        // Online and with no saved path, the offline action stays hidden.
        assertEquals(View.GONE, categories.actionOffline.getVisibility());

        // The second row, "Art runs", has category id 2, which the cities screen passes on to
        // PathsActivity.
        categoryList.getChildAt(1).performClick();
        CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class,
                startedIntent(categories, CitiesActivity.class)).setup().get();
        ListView cityList = cities.findViewById(R.id.cityList);
        waitFor(() -> cityList.getChildCount() == 1);
        View milano = cityList.getChildAt(0);
        assertEquals("Milano", text(milano, R.id.twCityName));
        assertEquals("Art runs", text(milano, R.id.twListTitle));
        waitForImage((ImageView) milano.findViewById(R.id.cityLogo));
        waitForImage((ImageView) milano.findViewById(R.id.cityImage));

        milano.performClick();
        Intent toPaths = startedIntent(cities, PathsActivity.class);
        assertEquals("2", toPaths.getStringExtra("cityId"));
        assertEquals("2", toPaths.getStringExtra("categoryId"));
        PathsActivity paths = Robolectric.buildActivity(PathsActivity.class, toPaths).setup().get();
        ListView pathList = paths.findViewById(R.id.pathList);
        // Three children: the first holds the city image and the other two are the paths "Via
        // Dante" and "Corso Venezia".
        waitFor(() -> pathList.getChildCount() == 3);
        assertEquals("Milano", text(paths.getWindow().getDecorView(), R.id.cityname));
        waitForImage((ImageView) pathList.getChildAt(0).findViewById(R.id.cityImage));
        waitForImage((ImageView) paths.findViewById(R.id.cityLogo));
        View viaDante = pathList.getChildAt(1);
        assertEquals("Via Dante", text(viaDante, R.id.twPathName));
        // The list shows distances below one kilometre in metres: 0.031 km becomes "31 mt".
        assertEquals("31 mt", text(viaDante, R.id.twPathDistance));
        assertEquals("Corso Venezia", text(pathList.getChildAt(2), R.id.twPathName));

        viaDante.performClick();
        Intent toDetail = startedIntent(paths, PathDetailActivity.class);
        assertEquals("3", toDetail.getStringExtra("pathId"));
        assertEquals("Milano", ((CityBO) toDetail.getParcelableExtra("CityBO")).name);
        PathDetailActivity detail = Robolectric.buildActivity(PathDetailActivity.class, toDetail).setup().get();
        ListView messages = detail.findViewById(R.id.messageList);
        // Run is enabled by the PathWS answer, and the single row comes from MessagesWS.
        waitFor(() -> detail.findViewById(R.id.btRun).isEnabled() && messages.getChildCount() == 1);
        assertEquals("Via Dante", text(detail.getWindow().getDecorView(), R.id.twPathName));
        assertEquals("0.031 km", text(detail.getWindow().getDecorView(), R.id.twPathDistance));
        assertEquals("Runner: Nice finish at the castle.", ((TextView) messages.getChildAt(0)).getText().toString());
    }

    private PathDetailActivity openDetail(String pathId) {
        Intent intent = new Intent(app, PathDetailActivity.class).putExtra("pathId", pathId);
        PathDetailActivity detail = Robolectric.buildActivity(PathDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.btRun).isEnabled());
        return detail;
    }

    /**
     * Lists the map regions Mapbox has stored so far.
     */
    private List<OfflineRegion> offlineRegions() {
        final List<OfflineRegion> regions = new ArrayList<>();
        OfflineManager.getInstance(app).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                regions.addAll(Arrays.asList(offlineRegions));
            }

            @Override
            public void onError(String error) {
            }
        });
        // The callback runs on the main looper, so idling it fills the list before it is returned;
        // onError leaves it empty.
        shadowOf(Looper.getMainLooper()).idle();
        return regions;
    }

    @Test
    public void theRunButtonDownloadsThePathOnceAndStartsTheRun() throws Exception {
        // A fix in Turin, where path 1 is.
        locate(45.0703, 7.6869);
        login();
        PathDetailActivity detail = openDetail("1");

        detail.findViewById(R.id.btRun).performClick();
        // RunActivity starts only after download, unzip and OfflineWS, so the test waits for the
        // start.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals("1", startedIntent(detail, RunActivity.class).getStringExtra("pathId"));
        File files = app.getFilesDir();
        assertTrue(new File(files, "1/1.json").isFile());
        assertTrue(new File(files, "1/intro.mp3").isFile());
        assertTrue(new File(files, "1/poi_1.png").isFile());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The first download leaves exactly this one id in the saved list.
        assertEquals("[\"1\"]", prefs.getString(ApplicationRTW.OFFLINE_PATHS, null));
        JSONObject offline = new JSONObject(prefs.getString(ApplicationRTW.OFFLINE_PATHS_JSON, null));
        assertEquals("1", offline.getJSONArray("Paths").getJSONObject(0).getString("idPath"));
        assertEquals("Torino", offline.getJSONArray("Cities").getJSONObject(0).getString("cityName"));
        // DownloadOfflineMap runs on after the run starts; its map region appears when it is done.
        waitFor(() -> !offlineRegions().isEmpty());
        // The region is named after the path the map was downloaded for.
        assertEquals("{\"REGION_NAME\":\"Via Roma\"}", new String(offlineRegions().get(0).getMetadata(), "UTF-8"));

        // A second press runs the saved path at once: no new zip is fetched.
        assertTrue(new File(files, "1.zip").delete());
        detail.findViewById(R.id.btRun).performClick();
        assertEquals("1", startedIntent(detail, RunActivity.class).getStringExtra("pathId"));
        // 1.zip not reappearing shows the second press fetched nothing.
        assertFalse(new File(files, "1.zip").exists());

        // The categories screen now offers the saved paths.
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Visible now that a path is saved.
        assertEquals(View.VISIBLE, categories.actionOffline.getVisibility());
        waitFor(() -> categories.findViewById(R.id.cityNearest).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefusedDownloadSavesNothingAndAsksToGoOffline() {
        locate(45.0703, 7.6869);
        // The stored session of the user whose membership has run out.
        app.loginBO = new LoginBO("2", "tok-expired-2");
        PathDetailActivity detail = openDetail("2");

        detail.findViewById(R.id.btRun).performClick();
        // The non-200 answer goes to download's else branch: the progress dialog closes and
        // ConnectionErrorGoOffline shows this AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("There is no connection.\nDo you want to run offline?",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // A refused download leaves no folder, no saved id and no started run.
        assertFalse(new File(app.getFilesDir(), "2").exists());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(ApplicationRTW.OFFLINE_PATHS, null));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void cityRowsTakeTheirLayoutAndSheetFromTheirPosition() {
        login();
        Intent intent = new Intent(app, CitiesActivity.class)
                .putExtra("categoryId", "1").putExtra("categoryName", "City runs");
        CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, intent).setup().get();
        ListView cityList = cities.findViewById(R.id.cityList);
        waitFor(() -> cityList.getChildCount() == 2);

        // Ten made-up cities, beyond the server's two, so the positions reach the end of a longer
        // list.
        List<CityBO> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ten.add(new CityBO(String.valueOf(i), "City " + i, "", 1));
        }
        // CityAdapter is an inner class, so it needs a CitiesActivity instance to be created.
        CitiesActivity.CityAdapter adapter = cities.new CityAdapter(cities, ten);
        // Each pair is a position and the background sheet expected there: 0 gives city_sheet, 4
        // city_sheet5, 8 city_sheet1 and the last row, 9, city_sheet2_end.
        int[][] expected = {{0, R.drawable.city_sheet}, {4, R.drawable.city_sheet5},
                {8, R.drawable.city_sheet1}, {9, R.drawable.city_sheet2_end}};
        for (int[] row : expected) {
            View view = adapter.getView(row[0], null, cityList);
            assertEquals("City " + row[0], text(view, R.id.twCityName));
            assertEquals("row " + row[0], row[1],
                    shadowOf(view.findViewById(R.id.llayoutbase).getBackground()).getCreatedFromResId());
            // Only the first row has the list title and only the last row has the city image.
            assertEquals(row[0] == 0, view.findViewById(R.id.twListTitle) != null);
            assertEquals(row[0] == 9, view.findViewById(R.id.cityImage) != null);
        }
        // The title text is the "categoryName" extra.
        assertEquals("City runs", text(adapter.getView(0, null, cityList), R.id.twListTitle));
    }

    @Test
    public void pathDistancesShowInMetresBelowOneKilometre() {
        List<PathBO> list = new ArrayList<>();
        for (String distance : new String[]{"0.35", "2.4", "far"}) {
            // Three paths that differ only in distance.
            list.add(new PathBO("1", "Via Roma", "", "", "0.9", 4, distance, "", "", "", "", 45, 7, 15, "1", ""));
        }
        PathAdapter adapter = new PathAdapter(app, list, null);
        // "0.35" is shown in metres as "350 mt", "2.4" as "2 km", and "far", which is not a
        // number, as "- km".
        assertEquals("350 mt", text(adapter.getView(0, null, null), R.id.twPathDistance));
        assertEquals("2 km", text(adapter.getView(1, null, null), R.id.twPathDistance));
        assertEquals("- km", text(adapter.getView(2, null, null), R.id.twPathDistance));
    }

    @Test
    public void unzipRefusesEntriesOutsideTheFilesFolder() throws Exception {
        File files = app.getFilesDir();
        // The first name climbs out of the files folder. The second leads into a sibling folder
        // whose path begins with the files folder's own path, so comparing path strings by prefix
        // alone would not refuse it.
        for (String name : new String[]{"../outside.txt", "../" + files.getName() + "2/outside.txt"}) {
            File zip = new File(files, "bad.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
            assertUnzipFails(zip);
            // Nothing may have been written outside the files folder.
            assertFalse(name, new File(files, name).exists());
        }
    }

    private void assertUnzipFails(File zip) {
        try {
            ZipUtils.unzip(app, zip);
            // Reached only when unzip returns normally.
            fail(zip.getName() + " was taken as unzipped");
        } catch (IOException reported) {
            // the caller learns that files are missing
        }
    }

    @Test
    public void aZipCutShortIsReportedToTheCaller() throws Exception {
        byte[] media = new byte[20000];
        // Random bytes barely compress, so the zip stays large and cutting it in half lands inside
        // intro.mp3's data; seed 1 makes the bytes the same on every run.
        new Random(1).nextBytes(media);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("5/5.json"));
            out.write("{}".getBytes());
            out.putNextEntry(new ZipEntry("5/intro.mp3"));
            out.write(media);
        }
        File zip = new File(app.getFilesDir(), "5.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            // Only the first half of the zip is written, as from an interrupted download.
            out.write(bytes.toByteArray(), 0, bytes.size() / 2);
        }
        assertUnzipFails(zip);
    }

    @Test
    public void unzipAssetExtractsIntoTheFilesFolder() throws Exception {
        // The inner zip that plays the part of the bundled asset.
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bundle)) {
            out.putNextEntry(new ZipEntry("bundled.txt"));
            out.write(1);
        }
        // a package whose assets hold bundle.zip
        File files = app.getFilesDir();
        // A package whose assets hold bundle.zip, read through an AssetManager that points at it.
        File apk = new File(files, "assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/bundle.zip"));
            out.write(bundle.toByteArray());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The wrapper returns that AssetManager, so unzipAsset reads bundle.zip from it while
        // files still go to the app's files folder.
        ZipUtils.unzipAsset(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, "bundle.zip");
        // The entry lands directly in the files folder under its own name.
        assertTrue(new File(files, "bundled.txt").isFile());
    }
}
