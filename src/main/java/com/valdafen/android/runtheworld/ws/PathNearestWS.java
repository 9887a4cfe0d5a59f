/*
 * Asks the server for the path nearest to a position by posting the language, the user's token and
 * id, and the latitude and longitude. It builds one PathBO from the reply. The caller constructs
 * it with the position, registers a PathsListener and calls execute once. The inner task runs the
 * request on a pool thread and passes the PathBO, or null, with 200 or 500 to the listener on the
 * main thread. The code reflects only whether the reply parsed, so 200 can arrive with a null
 * path.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.PathBO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service client that loads the path nearest to a position
 *
 */
public class PathNearestWS {

    private ApplicationRTW app;
    private PathsListener listeners;
    private pathsTask task;
    private Context context;
    private String language;
    private String pathId;
    /**
     * Must be non-null: its coordinates are read while the body is built, and a null raises an
     * exception that the outer catch turns into a null path with 500.
     */
    private LatLng position;

    public interface PathsListener{
        void OnPath(PathBO pathBO, int statusCode);
    }

    public PathNearestWS(ApplicationRTW app, Context context, String language, LatLng position) {
        this.app = app;
        this.language = language;
        this.pathId = pathId;
        this.context = context;
        this.position = position;
        task = new pathsTask();
    }

    public void setOnPathsListener(PathsListener listeners){
        this.listeners = listeners;
    }

    public void execute(){
        // The shared thread pool is used so this request runs beside other AsyncTasks instead of
        // queuing on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class pathsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Reset at the start of each run and set only inside the Paths loop; it stays null on any
         * failure, on a non-OK status and on an empty Paths array.
         */
        private PathBO pathResult = null;
        private Exception exception;

        @Override
        protected Boolean doInBackground(String... params) {
            // True once the reply parses as JSON, whatever the status field says; this alone
            // decides 200 versus 500.
            Boolean result = false;
            JSONObject jsonResponse = null;
            pathResult = null;
            try {

                URL url = new URL(app.wsBaseUrl + app.wsPathNearest);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(app.wsReadTO);
                urlConnection.setConnectTimeout(app.wsConnTO);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("language", language);
                    jsonBody.put("api_token", app.loginBO.token);
                    jsonBody.put("userId", app.loginBO.userId);
                    // Sent as JSON numbers taken from the Mapbox LatLng, in degrees.
                    jsonBody.put("lat", position.getLatitude());
                    jsonBody.put("lon", position.getLongitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                os.write(jsonBody + "");
                os.flush();
                os.close();
                // Throws for HTTP error statuses and connection failures, leaving result false and
                // pathResult null.
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(in);
                StringBuilder result_str = new StringBuilder();
                String lines;
                while ((lines = reader.readLine()) != null) {
                    result_str.append(lines);
                }
                String response = result_str.toString();

                in.close();
                reader.close();

                urlConnection.disconnect();

                // the response may be a single object or an array holding it
                try {
                    JSONArray myJSON = new JSONArray(response);
                    // For an array reply only the first element is used.
                    jsonResponse = myJSON.getJSONObject(0);
                    result = true;
                } catch (JSONException e) {
                }

                try {
                    // Runs after the array attempt: an array reply makes this throw and keeps the
                    // first element, while an object reply is parsed here.
                    jsonResponse = new JSONObject(response);
                    result = true;
                } catch (JSONException e) {
                }

                try {
                    // Checking result first keeps a null jsonResponse from being dereferenced when
                    // neither parse worked; a status other than OK leaves the path null but still
                    // reports 200.
                    if (result && jsonResponse.get("status").toString().equals("OK")) {
                        JSONArray jsonArray = jsonResponse.getJSONArray("Paths");
                        // Each entry overwrites pathResult, so when Paths holds several entries
                        // only the last one reaches the listener.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // When pathDownloadDate is present, the buy, download and update dates
                            // and the store product id are read from the entry; otherwise the
                            // three dates are empty strings and the product id is a fixed literal.
                            if (object.has("pathDownloadDate")) {
                                // Every other key listed must be present and convertible, because
                                // getString, getInt and getDouble throw JSONException otherwise,
                                // for example on a non-numeric pathPoi. That exception is caught
                                // below and ends the loop. It keeps the path from an earlier
                                // entry, or null, and result stays true, so the code is 200.
                                pathResult = new PathBO(object.getString("idPath"), object.getString("pathName"),
                                        object.getString("pathShortDescription"), object.getString("pathDescription"),
                                        object.getString("pathKm"), object.getInt("pathPoi"), object.getString("pathCityName"),
                                        object.getString("pathBestMomentToRun"), object.getString("pathLightAndSafety"),
                                        object.getString("pathRoute"), object.getString("pathFountainsAndToiletes"), object.getString("pathGettingThereAndAway"), object.getString("pathRemember"),
                                        object.getString("pathGoFurtherShorter"), object.getString("pathHinteAndCuriosities"), object.getString("pathUserfullLinks"),
                                        object.getString("pathAuthor"), object.getString("pathAuthorName"), object.getString("pathDistance"),
                                        object.getString("pathBuyDate"), object.getString("pathDownloadDate"), object.getString("pathUpdateDate"),
                                        object.getString("pathStoreProductId"), object.getDouble("pathLat"),
                                        object.getDouble("pathLng"), object.getInt("pathZoom"), object.getString("cityId"),
                                        object.getString("pathTest"));
                            } else {
                                pathResult = new PathBO(object.getString("idPath"), object.getString("pathName"),
                                        object.getString("pathShortDescription"), object.getString("pathDescription"),
                                        object.getString("pathKm"), object.getInt("pathPoi"), object.getString("pathCityName"),
                                        object.getString("pathBestMomentToRun"), object.getString("pathLightAndSafety"),
                                        object.getString("pathRoute"), object.getString("pathFountainsAndToiletes"), object.getString("pathGettingThereAndAway"), object.getString("pathRemember"),
                                        object.getString("pathGoFurtherShorter"), object.getString("pathHinteAndCuriosities"), object.getString("pathUserfullLinks"),
                                        object.getString("pathAuthor"), object.getString("pathAuthorName"), object.getString("pathDistance"),
                                        "", "", "",
                                        "00007", object.getDouble("pathLat"),
                                        object.getDouble("pathLng"), object.getInt("pathZoom"), object.getString("cityId"),
                                        object.getString("pathTest"));
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // The code is 500 only when the reply did not parse or an exception came before
            // parsing; listeners must check the path for null even on 200.
            if(listeners != null)
                listeners.OnPath(pathResult, result ? 200 : 500);
        }
    }
}
