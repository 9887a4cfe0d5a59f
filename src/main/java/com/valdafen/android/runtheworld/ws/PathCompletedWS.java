/*
 * Marks a path as completed by posting the user's token and the path id to the path-completed
 * endpoint, then reduces the reply to a code. A status of OK gives 200. Any other status gives
 * 403, and its msg text is shown as a long Toast. Network, parse or missing-field errors give 500.
 * The caller builds it, sets a WsListener and calls execute once; the request runs on a pool
 * thread and onCheck is called on the main thread.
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

public class PathCompletedWS {

    private ApplicationRTW app;
    private WsListener listeners;
    private loginTask task;
    private Context context;
    private String account;
    private String password;
    private String pathId;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes the value set in
     * doInBackground visible there. It stays empty unless the server returned a non-OK status with
     * a msg field.
     */
    private String message;

    /**
     * Interface for listener in result
     */
    public interface WsListener{
        void onCheck(int responseCode);
    }

    public PathCompletedWS(ApplicationRTW app, Context context, String pathId) {
        this.app = app;
        this.pathId = pathId;
        this.context = context;
        task = new loginTask();
        this.message = "";
    }

    public void setOnWsListener(WsListener listeners){
        this.listeners = listeners;
    }

    public void execute(){
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class loginTask extends AsyncTask<String, Void, Integer> {

        private Exception exception;

        @Override
        protected Integer doInBackground(String... params) {

            // Starts at 500, and only a parsed reply promotes it, so any failure before parsing
            // reports 500.
            Integer responseCode = 500;
            try {
                URL url = new URL(app.wsBaseUrl + app.wsPathCompleted);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(app.wsReadTO);
                urlConnection.setConnectTimeout(app.wsConnTO);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("api_token", app.loginBO.token);
                    jsonBody.put("path_id", pathId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                os.write(jsonBody + "");
                os.flush();
                os.close();
                // Throws for HTTP error statuses and connection failures, which the outer catch
                // turns into 500.
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(in);
                StringBuilder result_str = new StringBuilder();
                String lines;
                while((lines = reader.readLine()) != null){
                    result_str.append(lines);
                }

                String response = result_str.toString();

                in.close();
                reader.close();

                // Reset before parsing so only the parse attempts below can raise the code to 200.
                responseCode = 500;

                urlConnection.disconnect();

                // the response may be a single object or an array holding it
                JSONObject jsonResponse = null;
                try {
                    JSONArray myJSON = new JSONArray(response);
                    // For an array reply only its first element is examined.
                    jsonResponse = myJSON.getJSONObject(0);
                    responseCode = 200;
                } catch (JSONException e) {
                }

                try {
                    // Runs after the array attempt: an array reply makes this throw and keeps the
                    // first element, while an object reply is handled here.
                    jsonResponse = new JSONObject(response);
                    responseCode = 200;
                } catch (JSONException e) {
                }

                try {
                    // When neither parse worked, the code is still 500 and jsonResponse is null,
                    // so this guard keeps the null from being dereferenced.
                    if(responseCode == 200) {
                        // in case of OK response
                        if(jsonResponse.get("status").toString().equals("OK")){
                            // nothing else to handle
                        }else {
                            // in case of error response
                            responseCode = 403;
                            // If msg is missing, get throws before the assignment, message stays
                            // empty and the catch turns 403 into 500, so no Toast appears.
                            message = jsonResponse.get("msg").toString();
                        }
                    }
                } catch (JSONException e) {
                    responseCode = 500;
                }

            } catch (Exception e) {
                responseCode = 500;
            }
            return responseCode;
        }


        @Override
        protected void onPostExecute(Integer responseCode) {
            if(listeners != null){
                // The Toast sits inside the listener check, so with no listener registered the
                // server message is never shown.
                if(!message.isEmpty()) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
                listeners.onCheck(responseCode);
            }
        }
    }
}
