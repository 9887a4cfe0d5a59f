/*
 * Posts a path id with the logged-in user's id and token as JSON to the wall-messages endpoint and
 * turns the reply into a list of MessageBO objects. The caller builds the client, registers a
 * MessagesListener, then calls execute. The inner task does the request and parsing on a pool
 * thread. It then hands the list, or null, with 200 or 500 to the listener on the main thread.
 * Each instance owns one AsyncTask, which can run only once, so a second execute on the same
 * instance throws IllegalStateException.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;

import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.MessageBO;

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

/**
 * Web service client that loads the wall messages of a path
 *
 */
public class MessagesWS {

    private ApplicationRTW app;
    /**
     * Read only in onPostExecute, so a listener set after execute but before the task ends still
     * gets the result; when null the result is dropped.
     */
    private MessagesListener listeners;
    private messagesTask task;
    private Context context;
    private String pathId;

    public interface MessagesListener{
        void onMessageList(List<MessageBO> messageBOList, int statusCode);
    }

    public MessagesWS(ApplicationRTW app, Context context, String pathId) {
        this.app = app;
        this.pathId = pathId;
        this.context = context;
        task = new messagesTask();
    }

    public void setOnMessagesListener(MessagesListener listeners){
        this.listeners = listeners;
    }

    public void execute(){
        // The shared thread pool is used instead of the default serial executor, so this request
        // does not wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class messagesTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Stays null unless the reply parsed as JSON; onPostExecute passes it on unchanged, so
         * listeners must handle null.
         */
        private List<MessageBO> messageList = null;
        private Exception exception;

        @Override
        protected Boolean doInBackground(String... params) {
            // Becomes true only when the reply parses as a JSON array or object; any exception,
            // including an I/O error or an HTTP error status raised by getInputStream, leaves it
            // false.
            Boolean result = false;
            try {

                URL url = new URL(app.wsBaseUrl + app.wsWallMessages);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(app.wsReadTO);
                urlConnection.setConnectTimeout(app.wsConnTO);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                // The body must be written and the stream closed before getInputStream, which
                // sends the request and waits for the reply.
                OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("pathId", pathId);
                    jsonBody.put("userId", app.loginBO.userId);
                    jsonBody.put("api_token", app.loginBO.token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                os.write(jsonBody + "");
                os.flush();
                os.close();
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(in);
                StringBuilder result_str = new StringBuilder();
                String lines;
                // readLine drops line breaks, so a multi-line reply is joined into one string,
                // which JSON parsing does not mind.
                while ((lines = reader.readLine()) != null) {
                    result_str.append(lines);
                }
                String response = result_str.toString();

                in.close();
                reader.close();

                urlConnection.disconnect();
                // the response may be a single object or an array holding it
                JSONObject jsonResponse = null;
                try {
                    JSONArray myJSON = new JSONArray(response);
                    // For an array reply only the first element is used; later elements are
                    // ignored.
                    jsonResponse = myJSON.getJSONObject(0);
                    result = true;
                } catch (JSONException e) {
                }

                try {
                    // Runs after the array attempt: on an array reply this throws and the first
                    // element is kept, on an object reply the array attempt threw and this
                    // supplies the object.
                    jsonResponse = new JSONObject(response);
                    result = true;
                } catch (JSONException e) {
                }


                try {
                    // The list is created only for a parsed reply, so a status other than OK
                    // yields an empty list with code 200.
                    if(result)
                        messageList = new ArrayList<>();
                    // If neither parse worked, jsonResponse is null and this throws
                    // NullPointerException, which the inner catch does not handle; the outer catch
                    // absorbs it and the listener gets null with 500.
                    if(jsonResponse.get("status").toString().equals("OK")){
                        JSONArray jsonArray = jsonResponse.getJSONArray("WallMessages");
                        for (int i = 0;i < jsonArray.length(); i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Each flag is true only when the field is exactly "1"; "0" or any
                            // other text reads as false. A missing field throws JSONException,
                            // which ends the loop and keeps the messages already added, still with
                            // code 200.
                            MessageBO messageBO = new MessageBO(object.getString("idWallMessage"), object.getString("wallMessageText"),
                                    object.getString("wallMessageUserName"), object.getString("wallMessageUserId"),
                                    ("1".equals(object.getString("wallMessageUserBanned"))) ? true : false,
                                    ("1".equals(object.getString("wallMessageBanned"))) ? true : false,
                                    ("1".equals(object.getString("wallMessageApproved"))) ? true : false, pathId);

                            messageList.add(messageBO);
                        }
                    }

                } catch (JSONException e) {
                }

            } catch (Exception e) {
            }
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground; the boolean becomes 200 or 500, not
            // the HTTP status the server sent.
            if(listeners != null)
                listeners.onMessageList(messageList, result ? 200 : 500);
        }
    }
}
