/*
 * Asks the server whether a code is available on a background thread and reports a coarse outcome
 * code to one registered listener. The constructor stores the code and prepares a single task, and
 * execute starts it. doInBackground logs an analytics event, POSTs the code as JSON, parses the
 * reply and derives 200, 403 or 500, which onPostExecute passes to the listener on the main
 * thread.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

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

public class CheckCodeAvailableWS {
    private ApplicationRTW app;
    private final String code;
    private Context context;
    private loginTask task;
    /**
     * Holds a single listener; each setter call replaces the previous one, and a null listener at
     * completion means the result is dropped.
     */
    private CheckListener listeners;
    private String account;
    private String password;
    private String message;
    private FirebaseAnalytics mFirebaseAnalytics;

    //da richiamare nell'implements dell'activity o nella classe
    public interface CheckListener {
        void onCheck(int httpResponse);
    }

    public void setOnCheckListener(CheckListener listener) { listeners = listener; }

    /**
     * WS check code
     * @param app application
     * @param c context
     * @param code codice da controllare
     */
    public CheckCodeAvailableWS(ApplicationRTW app, Context c, String code) {
        this.app = app;
        this.code = code;
        context = c;
        // Built once, so each instance can run only one check; a second execute makes AsyncTask
        // throw IllegalStateException.
        task = new loginTask();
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

        protected Integer doInBackground(String... urls) {
            // The result is not the real HTTP status: 200 means a parsed reply with status OK, and
            // 403 means another status with a msg. 500 covers network failures, HTTP error
            // statuses that make getInputStream throw, and unparsable or incomplete replies.
            Integer httpResponse = 500;
            JSONArray js;
            JSONObject jo = null;

            try {
                {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, code);
                    // Logged before the request is sent, so a failed check is still recorded as an
                    // event.
                    mFirebaseAnalytics.logEvent("check_code", bundle);
                }
                URL wsUrl = new URL(app.wsBaseUrl + app.wsCheckCodeAvailable);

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
                    // Only the code is sent; unlike the activation call in ActivateBoostCodeWS, no
                    // api_token is added.
                    jsonInserimento.put("code", code);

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
                // Accepts either a JSON object or an array whose first element carries the result;
                // an empty array yields 500.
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
                        // When status is not OK and msg is missing, get throws after 403 was set,
                        // so the result becomes 500.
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

        /**
         * The msg stored for a 403 is not shown here; the listener receives only the numeric code.
         */
        protected void onPostExecute(Integer result) {
            if(listeners != null) {
                listeners.onCheck(result);
            }
        }
    }
}
