/*
 * Posts an account, password and fixed version number to the extension endpoint on a background
 * thread, logs an analytics event first, and reports an HTTP-style code to one listener. The task
 * reads the whole reply and accepts either a JSON object or an array whose first element is that
 * object. The result is 200 when status is "OK", 403 when the server returns another status along
 * with a msg, and 500 for any network, parse or missing-field failure. On 403 the server's msg is
 * kept in the message field and shown as a long Toast just before the listener is called.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdafen.android.runtheworld.ApplicationRTW;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestExtensionWS  {


    /**
     * The value received is always 200, 403 or 500, as chosen in doInBackground.
     */
    public interface ActivateCheckListener {
        public void onCheck(int result);
    }

    private ActivateCheckListener listeners;

    public void setOnActivateCheckListener(ActivateCheckListener eventListener) {
        listeners = eventListener;
    }

    private loginTask task;
    private ApplicationRTW app;
    private String account;
    private String password;
    private Context context;
    /**
     * Written on the background thread only when the status is not OK, and read in onPostExecute;
     * if it is empty, no Toast is shown.
     */
    private String message;
    private FirebaseAnalytics mFirebaseAnalytics;


    public RequestExtensionWS(ApplicationRTW app, Context context, String account, String password) {
        this.app = app;
        this.account=account;
        this.password = password;
        this.context = context;
        task = new loginTask();
        message = "";
        // getInstance needs a Context, so the analytics handle is obtained here, once per
        // instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void execute(){
        // One-shot: the task made in the constructor can be executed only once, so a second call
        // throws IllegalStateException.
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
        // Starts at 500 so that every exception path ends as a failure code.
        Integer ret = 500;

        try {
            Bundle params = new Bundle();
            // The event is logged before the connection is opened, so it is recorded even when the
            // request later fails.
            mFirebaseAnalytics.logEvent("request_extension", params);
            URL url = new URL(getApp().wsBaseUrl + getApp().wsRequestExtension);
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
                jsonObject.put("account", account);
                jsonObject.put("password", password);
                jsonObject.put("version", 2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            outputStreamWriter.write(jsonObject + "");
            outputStreamWriter.flush();
            outputStreamWriter.close();

            // getInputStream sends the request and throws on network errors or HTTP error
            // statuses; the outer catch maps those to 500.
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
            // Here ret acts as a parse flag: 500 means no reply object has been found yet, and 200
            // means one has.
            ret = 500;

            urlConnection.disconnect();

            try {
                jsObject = new JSONObject(line);
                ret = 200;
            }
            catch (JSONException e) {
            }

            // Fallback for a reply wrapped in an array. For example, [{"status":"OK"}] fails as an
            // object, and its element 0 is used here, giving 200.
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
                    // Trace: for a status other than "OK" with a msg, ret becomes 403 and message
                    // holds msg. If msg is missing, get throws after ret is already 403, so the
                    // catch resets it to 500 and message stays empty.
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
            // Timeouts from wsReadTO or wsConnTO and other I/O failures end here.
            ret = 500;
        }
        return ret;

        }

        @Override
        protected void onPostExecute(Integer result) {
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
