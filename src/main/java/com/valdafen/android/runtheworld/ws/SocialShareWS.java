/*
 * Notifies the server of a social share by POSTing only the session token on a background thread,
 * then reports an HTTP-style code to one listener. The reply may be a JSON object or an array
 * whose first element is that object. The result is 200 when status is "OK", 403 when another
 * status comes with a msg, and 500 for any network, parse or missing-field failure. On 403 the
 * server's msg is shown as a long Toast before the listener is called.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valdafen.android.runtheworld.ApplicationRTW;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialShareWS {


    public interface WsListener {
        /**
         * Called with 200, 403 or 500.
         */
        public void onCheck(int result);
    }

    private WsListener listeners;

    public void setOnWsListener(WsListener eventListener) {
        listeners = eventListener;
    }

    private loginTask task;
    private ApplicationRTW app;
    private String account;
    private String password;
    private Context context;
    /**
     * Filled on the background thread only for a non-OK status with a msg, and shown as a Toast
     * after the task ends.
     */
    private String message;


    public SocialShareWS(ApplicationRTW app, Context context) {
        this.app = app;
        this.context = context;
        // The task is one-shot, so each instance supports a single execute call.
        task = new loginTask();
        message = "";
    }

    public void execute(){
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class loginTask  extends AsyncTask<String, Void, Integer> {
        private Exception exception;

        @Override
        protected Integer doInBackground(String... urls) {
        HttpURLConnection urlConnection = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = null;
        JSONObject jsObject = null;
        // 500 is the starting value, so every failure path falls back to it.
        Integer ret = 500;

        try {

            URL url = new URL(getApp().wsBaseUrl + getApp().wsSocialShare);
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
                // The token is read from the application's loginBO when the task runs. A null
                // loginBO throws a NullPointerException that the outer catch turns into 500.
                jsonObject.put("api_token", getApp().loginBO.token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            outputStreamWriter.write(jsonObject + "");
            outputStreamWriter.flush();
            outputStreamWriter.close();

            // The request is actually sent here; network errors and HTTP error statuses throw,
            // giving 500.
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
            // ret is reused as a parse flag: 500 until a reply object is found, then 200.
            ret = 500;

            urlConnection.disconnect();

            try {
                jsObject = new JSONObject(line);
                ret = 200;
            }
            catch (JSONException e) {
            }

            // An array reply uses element 0. For example, [{"status":"OK"}] gives 200, while an
            // empty array leaves 500.
            if (ret == 500) {
                try {
                    JSONArray jsonArray = new JSONArray(line);
                    jsObject = jsonArray.getJSONObject(0);
                    ret = 200;
                }
                catch (JSONException err) {
                    ret = 500;
                }
            }
            if (ret==200) {
                String status = "";
                try {
                    status = jsObject.get("status").toString();
                    // A non-OK status gives 403 and keeps msg. If msg is missing, the exception
                    // resets the code to 500 and no Toast follows.
                    if (!status.equals("OK")) {
                        ret = 403;
                        message = jsObject.get("msg").toString();
                    }
                }
                catch (JSONException err) {
                    ret = 500;
                }
            }

        } catch (Exception e) {
            ret = 500;
        }
        return ret;

        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, and nothing happens when no listener is set, not even the
            // Toast.
            if (listeners != null) {
                if (!message.isEmpty()) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
                listeners.onCheck(result);
            }
        }
    }

    public ApplicationRTW getApp() {
        return this.app;
    }
}
