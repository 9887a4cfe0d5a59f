/*
 * Asks the server to activate a boost code on a background thread and reports a coarse outcome
 * code to one registered listener on the main thread. The constructor prepares a single task, and
 * execute starts it. doInBackground logs an analytics event, POSTs the code and login token as
 * JSON, parses the reply and derives 200, 403 or 500. onPostExecute shows any server message as a
 * toast and then calls the listener, so the listener must be set before the task finishes or the
 * result is dropped.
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

public class ActivateBoostCodeWS {
    private ApplicationRTW app;
    private final String code;
    private Context context;
    private loginTask task;
    /**
     * Holds a single listener; each setter call replaces the previous one, and if it is null when
     * the task completes, the result and message are discarded.
     */
    private ActivateCheckListener listeners;
    private String account;
    private String password;
    private String message;
    private FirebaseAnalytics mFirebaseAnalytics;

    //da richiamare nell'implements dell'activity o nella classe
    public interface ActivateCheckListener {
        void onCheck(int httpResponse);
    }

    public void setOnActivateCheckListener(ActivateCheckListener listener) { listeners = listener; }

    /**
     * Attiva boost code
     * @param app application
     * @param c context
     * @param code codice da attivare
     */
    public ActivateBoostCodeWS(ApplicationRTW app, Context c, String code) {
        this.app = app;
        this.code = code;
        context = c;
        // The task is built once here, so execute works once per instance; AsyncTask throws
        // IllegalStateException if the same task is run twice.
        task = new loginTask();
        // Starts empty so that onPostExecute shows a toast only when the server rejected the code
        // and supplied a msg.
        message = "";

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(c);
    }

    //Execute Task
    public void execute() {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Task Class
    class loginTask extends AsyncTask<String, Void, Integer> {
        private Exception exception;

        /**
         * The returned Integer is not the real HTTP status. 200 means the reply parsed with status
         * OK, and 403 means a parsed reply with another status plus a msg. 500 covers every other
         * case, including network failures and HTTP error statuses, for which getInputStream
         * throws.
         */
        protected Integer doInBackground(String... urls) {
            Integer httpResponse = 500;
            JSONArray js;
            JSONObject jo = null;

            try {
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, code);
                    // The event is logged before any network work, so it is recorded even when the
                    // request later fails.
                    mFirebaseAnalytics.logEvent("use_code", bundle);
                }
                URL wsUrl = new URL(app.wsBaseUrl + app.wsActivateBoostCode);

                HttpURLConnection requestUserInfo = (HttpURLConnection) wsUrl.openConnection();
                requestUserInfo.setReadTimeout(app.wsReadTO);
                requestUserInfo.setConnectTimeout(app.wsConnTO);
                requestUserInfo.setRequestProperty("Content-Type", "application/json");
                requestUserInfo.setRequestMethod("POST");
                requestUserInfo.setDoOutput(true);
                requestUserInfo.setDoInput(true);

                OutputStreamWriter requestUserBody = new OutputStreamWriter(requestUserInfo.getOutputStream());
                JSONObject jsonInserimento = new JSONObject();
                try {
                    jsonInserimento.put("code", code);
                    // app.loginBO must be non-null here; a NullPointerException is not caught by
                    // the inner JSONException handler and ends in the outer catch as 500.
                    jsonInserimento.put("api_token", app.loginBO.token);

                } catch (JSONException err) {
                    err.printStackTrace();
                }
                String prova = "" + jsonInserimento;
                requestUserBody.write(prova);
                requestUserBody.flush();
                requestUserBody.close();

                InputStreamReader responseUserISR = new InputStreamReader(requestUserInfo.getInputStream());
                BufferedReader responseUserReader = new BufferedReader(responseUserISR);
                StringBuilder sb = new StringBuilder();
                String ln;

                // readLine strips line breaks, so the body is joined into one line before parsing.
                while ((ln = responseUserReader.readLine()) != null) {
                    sb.append(ln);
                }

                // esecuzione della stringa output e acquisizione in una stringa
                String str = sb.toString();
                //chiusura dei vari elementi

                responseUserISR.close();
                responseUserReader.close();

                httpResponse = 500;


                requestUserInfo.disconnect();
                // The reply may be a JSON object or an array whose first element holds the result;
                // an empty array makes getJSONObject(0) throw, giving 500.
                try {
                    jo = new JSONObject(str);
                    httpResponse = 200;
                } catch (JSONException err) {
                    try {
                        js = new JSONArray(str);
                        jo = js.getJSONObject(0);
                        httpResponse = 200;
                    } catch (JSONException errArray) {
                        httpResponse = 500;
                    }
                }

                if(httpResponse == 200) {
                    try {
                        // If status is not OK but msg is absent, get throws after 403 was set, and
                        // the catch turns the result into 500 with message still empty.
                        if (!jo.get("status").toString().equals("OK")) {
                            httpResponse = 403;
                            message = jo.get("msg").toString();
                        }
                    } catch (JSONException err) {
                        httpResponse = 500;
                    }
                }
            } catch (Exception err) {
                httpResponse = 500;
            }
            return httpResponse;
        }

        protected void onPostExecute(Integer result) {
            if(listeners != null) {
                // onPostExecute runs on the main thread after doInBackground returns, so the
                // message set in the background is visible here.
                if(!message.isEmpty()) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                listeners.onCheck(result);
            }
        }
    }
}
