/*
 * Loads one city by id, with its images and tags, and hands it to a listener. execute() runs the
 * nested AsyncTask on the thread pool. Online, the task POSTs language, idCity and the login token
 * as JSON and reads the body. Offline, it reads a JSON string from default shared preferences that
 * may hold many cities, and later keeps only the one whose id matches. Both sources go through the
 * same parsing, and onPostExecute passes the chosen city and a 200 or 500 code to CityListener.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.Media;
import com.valdafen.android.runtheworld.bo.TagBO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityWS {

    private CityListener listeners;
    private ApplicationRTW app;
    private String language;
    private String idCity;
    private Context context;
    /**
     * One task per instance, and AsyncTask allows a single execution, so a new CityWS is needed
     * for each request.
     */
    private citiesTask task;

    /**
     * Read only in onPostExecute on the main thread, so setting it after execute() still works if
     * the task has not finished.
     */
    public void setOnCityListener(CityListener listeners){
        this.listeners = listeners;
    }

    public CityWS(ApplicationRTW app, Context context, String language, String idCity){
        this.app = app;
        this.language = language;
        this.idCity = idCity;
        this.context = context;
        task = new citiesTask();
    }

    public void execute(){
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class citiesTask extends AsyncTask<String, Void, Integer> {

        private Exception exception;
        private CityBO cityResult;

        public citiesTask(){
            cityResult = null;
        }

        /**
         * Returns 200 when the body parsed as JSON and gave a city, and 500 when it did not or an
         * I/O step failed. Field errors while reading cities or tags are swallowed, so the city may
         * lack tags.
         */
        @Override
        protected Integer doInBackground(String... arguments) {
            // Starts at 500 so every path that never reaches a successful parse reports failure.
            int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR; // internal server error(500)

            try {
                JSONObject jsonResult = null;
                StringBuilder sb;

                if(app.offline == false) {
                    URL url = new URL(app.wsBaseUrl + app.wsCity);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(app.wsReadTO /* milliseconds */);
                    conn.setConnectTimeout(app.wsConnTO /* milliseconds */);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestMethod("POST");

                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());

                    JSONObject cred = new JSONObject();
                    try {
                        cred.put("language", language);
                        cred.put("idCity", idCity);
                        cred.put("api_token", app.loginBO.token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    writer.write(cred + "");
                    writer.flush();
                    writer.close();
                    //Receive the response from the server
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(isr);
                    sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    isr.close();
                    reader.close();
                    responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    conn.disconnect();
                }else{ /* offline */
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    // Used when the stored string is not a JSON object. Parsing "[]" as an object
                    // fails, and as an array it has no element 0, so the code becomes 500.
                    String offline = "[]";
                    try{
                        // The default has an empty Cities array and no Tags array, so without a
                        // stored entry no city is chosen, reading Tags throws, and the listener
                        // gets a null city with 500.
                        String path = preferences.getString("offline_path_json",
                                "{\"status\":\"OK\",\"Cities\":[], \"Paths\":[]}");
                        JSONObject json = new JSONObject(path);

                        // Round-trips through JSONObject so only a string that parses as an object
                        // replaces the "[]" fallback.
                        offline = json.toString();
                    }catch (JSONException e){}

                    sb = new StringBuilder();
                    sb.append(offline);
                }

                // the response is either an object or an array holding it
                try {
                    jsonResult = new JSONObject(sb.toString());
                    responseCode = HttpURLConnection.HTTP_OK;
                }catch (JSONException e){
                    try {
                        // Handles a body shaped like [{"status":"OK",...}], where only the first
                        // element is used.
                        jsonResult = new JSONArray(sb.toString()).getJSONObject(0);
                        responseCode = HttpURLConnection.HTTP_OK;
                    }catch (JSONException e1){
                        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    }
                }

                try {
                    // Parsing continues only when status is OK. Any other status leaves cityResult
                    // null, which the final check turns into 500.
                    if (responseCode == HttpURLConnection.HTTP_OK && jsonResult.get("status").toString().equals("OK")) {
                        JSONArray jsonCities = jsonResult.getJSONArray("Cities");
                        for(int i=0;i<jsonCities.length();i++) {
                            JSONObject jsonCity = jsonCities.getJSONObject(i);
                            CityBO item = new CityBO(jsonCity.getString("idCity"),
                                    jsonCity.getString("cityName"),
                                    jsonCity.getString("cityDescription"),
                                    jsonCity.getInt("cityRoutes"));

                            JSONArray jsonImages = jsonCity.getJSONArray("images");
                            for(int j=0;j<jsonImages.length();j++) {
                                JSONObject jsonImage = jsonImages.getJSONObject(j);
                                Media media = new Media(jsonImage.getString("MEDIA_NAME"),
                                        jsonImage.getString("MEDIA_DESCRIPTION"),
                                        jsonImage.getString("ID_MEDIA"),
                                        jsonImage.getString("MEDIA_URL"),
                                        jsonImage.getInt("MEDIA_TYPE"));
                                item.images.add(media);
                            }

                            // Online, the last entry in the array is kept. Offline, the stored
                            // data can hold many cities, so only the entry whose cityId equals
                            // idCity is kept. Example: offline with stored ids "3" and "7" and
                            // idCity "7", the second entry is chosen and "3" is ignored.
                            if(app.offline == false){
                                cityResult = item;
                            }else {
                                if(item.cityId.equals(idCity)) {
                                    cityResult = item;
                                }
                            }
                        }

                        // Tags are required once status is "OK"; if the array is missing, the city
                        // chosen above is returned without tags.
                        JSONArray jsonTags = jsonResult.getJSONArray("Tags");
                        for(int i=0;i<jsonTags.length();i++) {
                            JSONObject jsonTag = jsonTags.getJSONObject(i);
                            TagBO item = new TagBO(jsonTag.getString("ID_TAG"),
                                    jsonTag.getString("TAG_NAME"),
                                    jsonTag.getString("TAG_DESCRIPTION"));

                            // Needed because offline data may contain no city with idCity. The
                            // tags are then skipped instead of being added to a null city.
                            if (cityResult != null) {
                                cityResult.tags.add(item);
                            }
                        }
                    }
                }catch (JSONException je){
                }

            }catch (ProtocolException pe) {
                // Only these checked I/O and URL exceptions are caught here. Runtime exceptions
                // are not handled in this method.
                pe.printStackTrace();
            }catch (MalformedURLException me) {
                me.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // After this check the code is 200 exactly when cityResult is non-null, so a listener
            // that sees 200 can use the city without a null check.
            if (cityResult == null) {
                responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Runs on the main thread with the city (or null) and the final code.
            if(listeners!=null) {
                listeners.onCityList(cityResult, responseCode);
            }
        }
    }


    public interface CityListener{
        void onCityList(CityBO cityResult, int responseCode);
    }
}
