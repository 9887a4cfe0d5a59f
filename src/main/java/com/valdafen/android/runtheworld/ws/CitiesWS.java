/*
 * Fetches the list of cities for one language and category and hands it to a listener. execute()
 * runs the nested AsyncTask on the thread pool. In the background it gets a JSON string in one of
 * two ways: online, it POSTs language, categoryId and the login token to the cities endpoint;
 * offline, it reads the string from default shared preferences. It then parses the Cities array
 * into CityBO objects together with their Media images. The list and an HTTP-style code reach
 * CitiesListener on the main thread.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.Media;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesWS {

    private CitiesListener listeners;
    private ApplicationRTW app;
    private String language;
    private String categoryId;
    private Context context;
    /**
     * Created once in the constructor, and an AsyncTask can run only once, so each CitiesWS
     * instance can be executed a single time.
     */
    private citiesTask task;

    /**
     * The listener is read only in onPostExecute, so one set after execute() but before the task
     * finishes still gets the result. With none set, the result is dropped.
     */
    public void setOnCitiesListener(CitiesListener listeners){
        this.listeners = listeners;
    }

    public CitiesWS(ApplicationRTW app, Context context, String language, String categoryId){
        this.app = app;
        this.language = language;
        this.categoryId = categoryId;
        this.context = context;
        task = new citiesTask();
    }

    public void execute(){
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class citiesTask extends AsyncTask<String, Void, Integer> {

        private Exception exception;
        private List<CityBO> cityList;

        public citiesTask(){
            cityList = null;
        }

        @Override
        protected Integer doInBackground(String... arguments) {
            // Starts at 500 so that an exception thrown before any code is assigned still reports
            // failure.
            int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR; // internal server error(500)

            try {
                JSONObject jsonResult = null;
                StringBuilder sb;

                if(!app.offline) {
                    URL url = new URL(app.wsBaseUrl + app.wsCities);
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
                        cred.put("categoryId", categoryId);
                        cred.put("api_token", app.loginBO.token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Concatenating with an empty string serialises the JSONObject through
                    // toString(). If a put above failed, the body simply lacks that key.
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
                    // Reaching this line means getInputStream did not throw, which
                    // HttpURLConnection does for error statuses. The parse step below assigns the
                    // code again.
                    responseCode = HttpURLConnection.HTTP_OK;
                    conn.disconnect();
                } else { /* offline */
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    // Used when the stored string is not a valid JSON object. Parsing "[]" as an
                    // object fails, and as an array it has no element 0, so the code becomes 400
                    // and the list is empty.
                    String offline = "[]";
                    try {
                        String path = preferences.getString("offline_path_json",
                                "{\"status\":\"OK\", \"Cities\":[], \"Paths\":[]}");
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
                        responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
                    }
                }

                try {
                    // The list is created before the status check, so a parsed response whose
                    // status is not OK yields an empty list rather than null. Only an exception
                    // before this line leaves cityList null.
                    cityList = new ArrayList<CityBO>();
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

                            cityList.add(item);
                        }
                    }
                }catch (JSONException je){
                    je.getStackTrace();
                    // 506 marks a response that parsed but had a missing or mistyped field. Cities
                    // added before the bad entry stay in the list.
                    responseCode = 506;
                }

            }
            catch (Exception e) {
                e.getStackTrace();
                responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Runs on the main thread after doInBackground. The listener may get a null, empty or
            // partial list, with code 200, 400, 500 or 506.
            if(listeners!=null) {
                listeners.onCityList(cityList, responseCode);
            }
        }
    }


    public interface CitiesListener{
        void onCityList(List<CityBO> cityList, int responseCode);
    }
}
