/*
 * Posts the user's language, token and id with a caller-supplied paths string to the offline
 * endpoint, and returns the raw reply text, unparsed, to an OfflineListener. The caller constructs
 * it, registers the listener and calls execute once. The inner task does the request on a pool
 * thread and delivers the text with 200 or 500 on the main thread.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.PathBO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service client that loads the data of paths for offline use
 *
 */
public class OfflineWS {

    private ApplicationRTW app;
    private OfflineListener listeners;
    private pathsTask task;
    private Context context;
    /**
     * Sent as the pathList value; because it is put as a Java string, it goes out as a quoted JSON
     * string, so JSON array text inside it is escaped rather than nested.
     */
    private String pathsStr;
    private LatLng position;
    private CityBO cityBO;

    public interface OfflineListener{
        void onPathList(String pathsStr, int statusCode);
    }

    public OfflineWS(ApplicationRTW app, Context context, String pathsStr) {
        this.app = app;
        this.pathsStr = pathsStr;
        this.cityBO = cityBO;
        this.context = context;
        task = new pathsTask();
        this.position = position;
    }

    public void setOnOfflineListener(OfflineListener listeners){
        this.listeners = listeners;
    }

    public void execute(){
        // The shared thread pool is used so this request does not queue behind other AsyncTasks on
        // the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class pathsTask extends AsyncTask<String, Void, Boolean> {
        private List<PathBO> pathList = null;
        /**
         * Left null when the request fails, so the listener then receives null with 500.
         */
        private String responseStr;
        private Exception exception;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            pathList = new ArrayList<>();
            try {

                URL url = new URL(app.wsBaseUrl + app.wsOffline);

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
                    final SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    prefs.getString("offline_paths", "[]");
                    jsonBody.put("language", app.loginBO.language);
                    jsonBody.put("pathList", pathsStr);
                    jsonBody.put("api_token", app.loginBO.token);
                    jsonBody.put("userId", app.loginBO.userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                os.write(jsonBody + "");
                os.flush();
                os.close();
                // Throws for connection failures and HTTP error statuses; the catch below then
                // keeps result false.
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(in);
                StringBuilder result_str = new StringBuilder();
                String lines;
                while ((lines = reader.readLine()) != null) {
                    // Lines are joined without their breaks, so the text handed on is a single
                    // line.
                    result_str.append(lines);
                }
                String response = result_str.toString();

                in.close();
                reader.close();

                urlConnection.disconnect();
                // No JSON check happens here, so any body read with a success status is reported
                // as 200, even one whose status field is not OK.
                responseStr = response;
                result = true;

            } catch (Exception e) {
                e.getStackTrace();
            }
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // The listener must interpret the string itself; 200 means only that a body was read.
            if(listeners != null)
                listeners.onPathList(responseStr, result ? 200 : 500);
        }
    }
}
