/*
 * Asks the server for the city nearest a map position and delivers one CityBO, with its images and
 * tags, to a listener. execute() starts the nested AsyncTask on the thread pool. The task POSTs
 * language, latitude, longitude and the login token as JSON, reads the whole body, and parses it.
 * There is no offline branch, so every call needs the network. The background step only returns
 * whether the body parsed as JSON, and onPostExecute turns that into 200 or 500 for CityListener.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.Media;
import com.valdafen.android.runtheworld.bo.TagBO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityNearestWS {

    private CityListener listeners;
    private ApplicationRTW app;
    private String language;
    private com.mapbox.mapboxsdk.geometry.LatLng position;
    private Context context;
    /**
     * One task per instance, and AsyncTask allows a single execution, so a new CityNearestWS is
     * needed for each lookup.
     */
    private citiesTask task;

    /**
     * Read only in onPostExecute on the main thread, so it can be set any time before the task
     * completes.
     */
    public void setOnCityListener(CityListener listeners){
        this.listeners = listeners;
    }

    public CityNearestWS(ApplicationRTW app, Context context, String language, com.mapbox.mapboxsdk.geometry.LatLng position){
        this.app = app;
        this.language = language;
        this.position = position;
        this.context = context;
        task = new citiesTask();
    }

    public void execute(){
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class citiesTask extends AsyncTask<String, Void, Boolean> {

        private Exception exception;
        private CityBO cityResult;

        public citiesTask(){
            cityResult = null;
        }

        @Override
        protected Boolean doInBackground(String... arguments) {
            // Becomes true as soon as the body parses as JSON, even if status is not OK or no city
            // is found. In that case the listener receives a null city with 200.
            boolean responseOK = false; // internal server error

            try {
                JSONObject jsonResult = null;
                URL url = new URL(app.wsBaseUrl + app.wsCityNearest);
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
                    // The LatLng coordinates are sent as JSON numbers under the keys lat and lon.
                    cred.put("lat", position.getLatitude());
                    cred.put("lon", position.getLongitude());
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
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                isr.close();
                reader.close();
                conn.disconnect();

                // the response is either an object or an array holding it
                try {
                    jsonResult = new JSONObject(sb.toString());
                    responseOK = true;
                }catch (JSONException e){
                    // If this array parse also fails, the JSONException escapes to the outer catch
                    // and responseOK stays false.
                    jsonResult = new JSONArray(sb.toString()).getJSONObject(0);
                    responseOK = true;
                }

                try {
                    if (responseOK && jsonResult.get("status").toString().equals("OK")) {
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

                            // Each city overwrites the previous one, so with several entries the
                            // last city in the array is the one returned.
                            cityResult = item;
                        }

                        // Tags are read from the top level of the response, not from each city,
                        // and are attached to the single city kept above.
                        JSONArray jsonTags = jsonResult.getJSONArray("Tags");
                        for(int i=0;i<jsonTags.length();i++) {
                            JSONObject jsonTag = jsonTags.getJSONObject(i);
                            TagBO item = new TagBO(jsonTag.getString("ID_TAG"),
                                    jsonTag.getString("TAG_NAME"),
                                    jsonTag.getString("TAG_DESCRIPTION"));

                            cityResult.tags.add(item);
                        }
                    }
                }catch (JSONException je){
                    // A missing or mistyped field stops parsing but keeps responseOK true. The
                    // listener may then get a city with only some images or tags.
                    je.getStackTrace();
                }

            }
            catch (Exception e) {
                e.getStackTrace();
            }

            return responseOK;
        }

        @Override
        protected void onPostExecute(Boolean responseOK) {
            if(listeners!=null) {
                // Converts the flag to 200 or 500. cityResult can be null with either code, so
                // listeners must check it.
                listeners.onCityList(cityResult, (responseOK ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR));
            }
        }
    }


    public interface CityListener{
        void onCityList(CityBO cityResult, int responseCode);
    }
}
