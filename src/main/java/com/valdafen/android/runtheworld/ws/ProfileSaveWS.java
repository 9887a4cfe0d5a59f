/*
 * Sends the profile held in a LoginBO to the server as one JSON POST on a background thread, then
 * reports success and a message to a single listener. The caller builds the object, sets the
 * listener and calls execute. The inner task takes the base URL, timeouts and session token from
 * the application object and reads the whole reply. It accepts either a JSON object or an array
 * whose first element is that object. The call counts as successful only when the reply's status
 * field is "OK", and the errorMsg field carries any failure text from the background step to
 * onPostExecute.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;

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

public class ProfileSaveWS  {


    public interface ProfileSaveListener {
        public void onProfileSave(Boolean result, String msg);
    }

    /**
     * Only one listener is kept, and setting another replaces it; with none set, the result is
     * dropped. It is read in onPostExecute, so it can be set after execute as long as the task has
     * not yet finished.
     */
    private ProfileSaveWS.ProfileSaveListener listeners;

    public void setonProfileSaveListener(ProfileSaveWS.ProfileSaveListener eventListener) {
        listeners = eventListener;
    }

    private loginTask task;
    private ApplicationRTW app;
    private String errorMsg ;
    private LoginBO loginBO;
    private Context context;

    /**
     * The token sent comes from the application's own loginBO, while every profile field comes
     * from the loginBO passed here, so the two objects can differ.
     */
    public ProfileSaveWS(ApplicationRTW app, Context context, LoginBO loginBO) {
        this.app = app;
        this.context=context;
        this.loginBO=loginBO;
        // The task is created once here, and an AsyncTask can run only once, so each instance
        // supports a single execute call; a second call throws IllegalStateException.
        task = new loginTask();

    }

    public void execute(){
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other tasks instead of
        // queueing on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class loginTask  extends AsyncTask<String, Void, Boolean> {
        private Exception exception;

        @Override
        protected Boolean doInBackground(String... urls) {
        HttpURLConnection urlConnection = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = null;
        JSONObject jsObject = null;
        Boolean ret=false;

        // Reset so no stale text is reported; it stays empty on success and when the request
        // itself fails.
        errorMsg="";
        try {
            URL url = new URL(getApp().wsBaseUrl + getApp().wsProfileSave);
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
                jsonObject.put("api_token", getApp().loginBO.token);
                jsonObject.put("userId", loginBO.userId);
                jsonObject.put("nickName", loginBO.nickName);
                jsonObject.put("email", loginBO.email);
                jsonObject.put("gender", loginBO.gender);
                jsonObject.put("language", loginBO.language);
                jsonObject.put("um", loginBO.um);
                jsonObject.put("level", loginBO.level);
                jsonObject.put("city", loginBO.city);
                jsonObject.put("codePromotion", loginBO.codePromotion);
                // The boolean is sent as the number 1 or 0 rather than as a JSON true or false.
                jsonObject.put("flagTester", loginBO.flagTester ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Concatenating with "" calls toString, which gives the compact JSON text of the body.
            outputStreamWriter.write(jsonObject + "");
            outputStreamWriter.flush();
            // Closing the writer completes the body. getInputStream below then sends the request
            // and waits, throwing on connection failures and HTTP error statuses, and the outer
            // catch turns those into false.
            outputStreamWriter.close();

            isr = new InputStreamReader(urlConnection.getInputStream());
            bufferedReader = new BufferedReader(isr);
            stringBuilder = new StringBuilder();
            String line;
            // readLine drops line breaks, so a reply spread over several lines is joined into one
            // string, which still parses as JSON.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            line = stringBuilder.toString();
            isr.close();
            bufferedReader.close();
            // From here ret first means "a reply object was parsed", and it is then reused below
            // to mean "status is OK".
            ret = false;
            urlConnection.disconnect();

            try {
                jsObject = new JSONObject(line);
                ret = true;
            }
            catch (JSONException e) {
            }

            // This is the fallback for a reply wrapped in an array. For example, [{"status":"OK"}]
            // fails as an object, parses here, and element 0 is used. An empty array or non-JSON
            // text ends with false and the generic message.
            if (!ret) {
                try {
                    JSONArray jsonArray = new JSONArray(line);
                    jsObject = jsonArray.getJSONObject(0);
                    ret = true;
                }
                catch (JSONException err) {
                    ret = false;
                    errorMsg="Save profile error";
                }
            }
            if (ret) {
                String status = "";
                try {
                    status = jsObject.get("status").toString();
                    // Any other status gives false and uses the reply's msg as the message. If msg
                    // is absent, the message stays empty.
                    if (status.equals("OK")) {
                        ret=true;
                    }
                    else {
                        ret=false;
                        try {
                            errorMsg = jsObject.get("msg").toString();
                        }
                        catch (JSONException e) {
                        }
                    }
                }
                catch (JSONException err) {
                    // A reply without a status field counts as failure with an empty message.
                    ret = false;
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
                listeners.onProfileSave(result,errorMsg);
            }
        }
    }

    public ApplicationRTW getApp() {
        return this.app;
    }
}
