/*
 * Registers a user by sending a JSON object with the code, account, password, language and
 * nickname as a POST to the application's register address, on a background thread pool. The
 * constructor stores these values and builds one task, and execute() starts it. The task logs a
 * sign-up analytics event, sends the request and reads the whole response, which may be a JSON
 * object or an array holding it first. It yields true only when that object's "status" is "OK",
 * and onPostExecute passes the result to the listener, if one is set.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.LoginBO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterWS {

    /**
     * Receives the outcome on the main thread; false covers network errors, unparseable replies
     * and any status other than "OK".
     */
    public interface UserRegisterListener {
        public void onUserRegister(Boolean result);
    }

    /**
     * Holds a single listener, so a later call replaces the earlier one; with null the result is
     * dropped.
     */
    private UserRegisterListener listeners = null;
    public void setonUserRegisterListener(UserRegisterListener param) {
        listeners = param;
    }

    private String account = "";
    private String code = "";
    private String password = "";
    private String language = "";
    private String nickname = "";

    private ApplicationRTW app = null;
    private Context context = null;

    /**
     * Built once in the constructor, and an AsyncTask instance can run only once, so each
     * registration needs a new UserRegisterWS.
     */
    private loginTask task = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    public UserRegisterWS(ApplicationRTW app, Context context,String code,String account, String password, String language , String nickname) {
        this.app = app;
        this.account = account;
        this.password = password;
        this.language = language;
        this.nickname = nickname;
        this.context = context;
        this.code = code;
        task = new loginTask();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void execute(){
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class loginTask extends AsyncTask<String, Void, Boolean> {
        private LoginBO loginBO = null;
        private Exception exception;
        @Override
        protected Boolean doInBackground(String... cities) {
            Boolean status =false;
            Bundle bundle = new Bundle();
            // Logged before any network work, so the event is recorded even when the request later
            // fails.
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP,bundle);
            try {
                URL url = new URL(app.wsBaseUrl + app.wsUserRegister);
                HttpURLConnection urlConnection=(HttpURLConnection) url.openConnection();
                // Timeouts come from the application; when one expires, the exception reaches the
                // outer catch and the result stays false.
                urlConnection.setReadTimeout(app.wsReadTO);
                urlConnection.setConnectTimeout(app.wsConnTO);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                OutputStreamWriter dataOut = new OutputStreamWriter(urlConnection.getOutputStream());
                JSONObject postDataParams = new JSONObject();

                try {
                    postDataParams.put("code",code);
                    postDataParams.put("account", account);
                    postDataParams.put("password", password);
                    postDataParams.put("language", language);
                    postDataParams.put("nickname", nickname);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Concatenating with "" calls toString, giving compact JSON text such as
                // {"code":"...","account":"..."}.
                String params = postDataParams + "";
                dataOut.write(params);
                dataOut.flush();
                dataOut.close();

                InputStreamReader streamReader = new
                        InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String inputStr;
                // readLine drops line breaks, so a multi-line body is joined into one string,
                // which is harmless for JSON.
                while ((inputStr = reader.readLine()) != null)
                    stringBuilder.append(inputStr);

                String responseJSON = stringBuilder.toString();
                streamReader.close();
                reader.close();

                urlConnection.disconnect();

                JSONObject jsObj = null;
                Boolean log = false;


                try{
                    // A body like {"status":"OK"} parses here, while [{"status":"OK"}] throws and
                    // falls to the array branch below.
                    jsObj = new JSONObject(responseJSON);
                    log = true;
                }catch (JSONException e){
                    // the response may also be an array holding the object
                    try {
                        jsObj = new JSONArray(responseJSON).getJSONObject(0);
                        log = true;
                    } catch (JSONException e1) {
                        log = false;
                    }
                }

                status = log;
                try {
                    if (log){
                        // A missing "status" key throws JSONException and gives false; the match
                        // is exact and case-sensitive.
                        status = jsObj.get("status").toString().equals("OK");
                    }
                    return status;
                } catch (JSONException e) {
                    status = false;
                }

            } catch (Exception e) {
                e.getStackTrace();
            }

            // Reached only after a failure, when status is false.
            return status;
        }

        protected void onPostExecute(Boolean result) {
            // The listener is read at delivery time, so it may be set after execute as long as
            // this has not yet run.
            if(listeners != null){
                listeners.onUserRegister(result);
            }
        }
    }
}
