/*
 * Turns a stored route into a downloaded offline map, and keeps a small login record.
 * DownloadOfflineMap reads the route's GeoJSON file from app storage on a background thread,
 * gathers the coordinates of its LineString and Point features and builds their bounding box. Back
 * on the main thread it passes the box to DownloadOfflineArea, which registers a Mapbox offline
 * region for zooms 11 to 15 named after the route and starts the tile download, logging progress.
 * The static context and pathBO fields are that task's only input and must be set before it runs;
 * saveLoginBo and getLoginBo keep a LoginBO as Gson JSON in the default shared preferences.
 */
package com.valdafen.android.runtheworld.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.bo.PathBO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineUtils {

    public static final String JSON_FIELD_REGION_NAME = "REGION_NAME";
    private static final String TAG = "OFFLINE_MAPS";
    /**
     * Input for DownloadOfflineMap: set it and context before execute, since the task reads both
     * in the background and again when it finishes.
     */
    public static PathBO pathBO;
    public static Context context;
    /**
     * Count of offline regions already stored. It is reset to 0 and then filled in by an
     * asynchronous callback, so it can still read 0 just after DownloadOfflineArea returns.
     */
    public static int regionsCount;

    /**
     * Stored under the key "LOGINBO" with apply, which writes to disk in the background;
     * getLoginBo reads the same key back.
     */
    public static void saveLoginBo(LoginBO loginBO, Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(loginBO);
        prefs.edit().putString("LOGINBO", json).apply();
    }

    public static LoginBO getLoginBo(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString("LOGINBO", "");
        LoginBO loginBO = new Gson().fromJson(json, LoginBO.class);
        return loginBO;

    }

    /**
     * Children are visited first so a directory is emptied before its own delete. Names not
     * starting with a digit are kept, and a folder that still holds one of them stays, because a
     * non-empty directory cannot be deleted.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursive(child);

        //Apagar apenas as pastas dos mapas
        if(Character.isDigit(file.getName().charAt(0)))
            file.delete();
    }

    public static class DownloadOfflineMap extends AsyncTask<Void, Void, LatLngBounds> {

        @Override
        protected LatLngBounds doInBackground(Void... voids) {

            try{

                LatLngBounds bounds = null;

                List<LatLng> listLatLng = new ArrayList<>();
                try {
                    // The file path is <filesDir>/<pathId>/<pathId>.json.
                    InputStream is = new FileInputStream(new File(context.getFilesDir() + "/" + pathBO.pathId + "/" + pathBO.pathId + ".json"));

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

                    int read;
                    StringBuilder stringBuilder = new StringBuilder();

                    // Reads one character at a time into the builder, with the reader decoding
                    // UTF-8.
                    while ((read = reader.read()) != -1) {
                        stringBuilder.append((char) read);
                    }

                    is.close();

                    JSONObject geoJson = new JSONObject(stringBuilder.toString());

                    JSONArray objects = geoJson.getJSONArray("features");

                    // Only the geometry of each feature is used; its properties are ignored.
                    for( int i = 0; i < objects.length(); i++ ) {

                        JSONObject object = objects.getJSONObject(i);
                        object = object.getJSONObject("geometry");
                        if (object != null) {

                            String type = object.getString("type");

                            // A LineString contributes every vertex and a Point its single
                            // position; any other geometry type is skipped.
                            if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("LineString")) {
                                //Get the array with places
                                JSONArray coords = object.getJSONArray("coordinates");

                                for (int j = 0; j < coords.length(); j++) {

                                    //Get local coord
                                    JSONArray localCoord = coords.getJSONArray(j);

                                    //Add local to the list of coords
                                    listLatLng.add(new LatLng(
                                            localCoord.getDouble(1), localCoord.getDouble(0) //IMPORTANT: !!! GEOJSON IS LONGITUDE / LATITUDE AND IN USE IT NEEDS TO BE LATITUDE / LONGITUDE
                                    ));
                                }
                            } else if( !TextUtils.isEmpty(type) && type.equalsIgnoreCase("Point") ) {
                                JSONArray localCoord = object.getJSONArray("coordinates");

                                //Add local to the list of coords
                                listLatLng.add(new LatLng(
                                        localCoord.getDouble(1), localCoord.getDouble(0) //IMPORTANT: !!! GEOJSON IS LONGITUDE / LATITUDE AND IN USE IT NEEDS TO BE LATITUDE / LONGITUDE
                                ));

                            }
                        }
                    }

                } catch (Exception e){
                    // A read or parse error is logged, and the points gathered up to that moment
                    // are still used for the bounds.
                    e.printStackTrace();
                }

                LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
                // The box grows to include each point: for (38.7, -9.2) and (38.8, -9.1) it spans
                // latitude 38.7 to 38.8 and longitude -9.2 to -9.1.
                for( int i = 0; i < listLatLng.size(); i++ ) {
                    latLngBounds.include(listLatLng.get(i));
                }

                // Any failure while building the bounds is caught below, and the task yields null,
                // so no map area is downloaded.
                bounds = latLngBounds.build();

                return bounds;
            }
            catch (Exception e){
                Log.d("Error", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(LatLngBounds latLngBounds) {
            super.onPostExecute(latLngBounds);

            // Null means the bounds could not be built, so no download starts.
            if (latLngBounds != null)
                DownloadOfflineArea(latLngBounds, context, pathBO);
        }
    }

    /**
     * Creates the region and starts its download; every result arrives in a callback and is only
     * logged.
     */
    private static void DownloadOfflineArea(LatLngBounds bounds, Context context, final PathBO pathBO){

        OfflineManager offlineManager = OfflineManager.getInstance(context);

        // Define the offline region
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                "mapbox://styles/example-user/example-style-id",
                bounds,
                11,
                15,
                context.getResources().getDisplayMetrics().density);

        byte[] metadata;
        try {
            // Metadata is the JSON object {"REGION_NAME": route name} as UTF-8 bytes; if encoding
            // fails, the region is created with null metadata.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_FIELD_REGION_NAME, pathBO.name);
            String json = jsonObject.toString();
            metadata = json.getBytes("utf-8");
        } catch (Exception exception) {
            Log.e("TAG", "Failed to encode metadata:" + exception.getMessage());
            metadata = null;
        }

        regionsCount = 0;
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {

                regionsCount = offlineRegions.length;
            }

            @Override
            public void onError(String error) {

            }
        });


        // Create the offline region and launch the download
        offlineManager.createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(OfflineRegion offlineRegion) {

                // Setting the state to active is what starts the download.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);

                final int[] percentageShow = {0};

                // Monitor the download progress using setObserver
                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                    @Override
                    public void onStatusChanged(OfflineRegionStatus status) {

                        // Calculate the download percentage
                        double percentage = 0.0;
                        // Percentage is completed over required resources, times 100: 50 of 200
                        // gives 25.0.
                        if (status.getRequiredResourceCount() >= 0) {
                            percentage = status.getCompletedResourceCount() * 100.0 / status.getRequiredResourceCount();
                        }

                        if (status.isComplete()) {
                            Log.d(TAG, "Region downloaded successfully.");
                        } else if (status.isRequiredResourceCountPrecise()) {

                            // Progress is logged only while the required count is exact, since an
                            // estimate can shift during the download.
                            Log.d(TAG, percentage + "");

                            // Holds the last whole percentage seen; 25.4 and then 25.9 both leave
                            // it at 25.
                            if (percentageShow[0] != (int) percentage) {
                                percentageShow[0] = (int) percentage;

                            }
                        }
                    }

                    @Override
                    public void onError(OfflineRegionError error) {
                        Log.e(TAG, "onError reason: " + error.getReason());
                        Log.e(TAG, "onError message: " + error.getMessage());
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long limit) {
                        Log.e(TAG, "Mapbox tile count limit exceeded: " + limit);
                    }
                });
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Error: " + error);

            }
        });

    }

}
