/*
 * Reports a list of purchases to the server, together with the logged-in user's id and token, as
 * one JSON POST on a background thread, then passes true or false to one listener. The caller
 * supplies the purchases as a JSONArray, sets the listener and calls execute. The reply may be a
 * JSON object or an array whose first element is that object, and success is decided by comparing
 * its status field with "OK". No server message is passed on to the caller.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;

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

public class SetPurchasedWS  {


    public interface SetPurchasedListener {
        /**
         * Receives true only after a reply has been parsed and its status is "OK".
         */
        public void OnSetPurchased(Boolean result);
    }

    private SetPurchasedListener listeners;

    public void setOnSetPurchased(SetPurchasedListener eventListener) {
        listeners = eventListener;
    }

    private pathsTask task;
    private ApplicationRTW app;
    private Context context;
    private String pathId;
    /**
     * The constructor stores the caller's array object itself, and it is written into the body
     * only when the task runs.
     */
    private JSONArray purchased;




    public SetPurchasedWS(ApplicationRTW app, Context context, JSONArray purchased) {
        this.app = app;
        this.pathId=pathId;
        this.context=context;
        // A single task per instance, so execute can be called only once per object.
        task = new pathsTask();
        this.purchased = purchased;
    }

    public void execute(){
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class pathsTask  extends AsyncTask<String, Void, Boolean> {
        private Exception exception;
        private PathBO pathResult=null;


        @Override
        protected Boolean doInBackground(String... urls) {
        HttpURLConnection urlConnection = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = null;
        JSONObject jsObject = null;
        // false is the default, so any exception before parsing reports failure.
        Boolean ret = false;
        pathResult=null;


        try {

            URL url = new URL(getApp().wsBaseUrl + getApp().wsSetPurchased);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(getApp().wsReadTO);
            urlConnection.setConnectTimeout(getApp().wsConnTO);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
            JSONObject jsonObject = new JSONObject();
            try {
                // The whole array goes under the single key "purchase".
                jsonObject.put("purchase", purchased);
                // The user id and token are read from the application's loginBO when the task
                // runs. If that is null, the NullPointerException is not a JSONException, so it
                // reaches the outer catch and the result is false.
                jsonObject.put("userId", getApp().loginBO.userId);
                jsonObject.put("api_token", getApp().loginBO.token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            outputStreamWriter.write(jsonObject + "");
            outputStreamWriter.flush();
            outputStreamWriter.close();

            // The request is sent here, and network or HTTP error statuses throw, leaving false.
            isr = new InputStreamReader(urlConnection.getInputStream());
            bufferedReader = new BufferedReader(isr);
            stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            line = stringBuilder.toString();
            isr.close();
            bufferedReader.close();
            // ret now tracks whether a reply object was parsed, before being reused for the status
            // result.
            ret = false;

            urlConnection.disconnect();

            try {
                jsObject = new JSONObject(line);
                ret = true;
            }
            catch (JSONException e) {
            }

            // Fallback for an array reply. For example, [{"status":"OK"}] uses element 0; an empty
            // array or non-JSON text gives false.
            if (!ret) {
                try {
                    JSONArray jsonArray = new JSONArray(line);
                    jsObject = jsonArray.getJSONObject(0);
                    ret = true;
                }
                catch (JSONException err) {
                    ret = false;
                }
            }

            if (ret) {
                String status = "";
                try {
                    status = jsObject.get("status").toString();
                    // For example, status "OK" gives true, and any other value gives false.
                    ret = status.equals("OK");
                }
                catch (JSONException err) {
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
        return ret;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (listeners != null) {
                listeners.OnSetPurchased(result);
            }
        }
    }

    public ApplicationRTW getApp() {
        return this.app;
    }
}
