/*
 * Posts a text message for a pathId to the web service, together with the signed-in user's id and
 * api_token, and tells a listener whether the server answered with status OK. The constructor
 * stores the values and builds one messagesSendTask, which execute runs on the thread pool.
 * doInBackground sends the JSON body and parses the reply, and onPostExecute passes the boolean to
 * the listener on the UI thread. No server message is read or shown; any failure simply yields
 * false.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.MessageBO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesSendWS {
    private String pathId;
    private String text;
    private ApplicationRTW app;
    private messagesSendTask task;
    private Context context;

    public interface MessagesListener {
        void onMessageSend(boolean result);
    }

    private MessagesListener listeners;

    public void setOnMessagesListener(MessagesListener listeners) {
        this.listeners = listeners;
    }

    /**
     * Any exception while storing the fields or creating the task is logged under the tag
     * WsSendMessage instead of being thrown.
     */
    public MessagesSendWS(ApplicationRTW app, Context context, String pathId, String text)  {
        try {
            this.app = app;
            this.pathId = pathId;
            this.text = text;
            this.context = context;
            this.task = new messagesSendTask();
        }catch (Exception ex) {
            Log.w("WsSendMessage", ex.getMessage().toString());
        }
    }

    /**
     * The task is created once in the constructor, and an AsyncTask runs only once, so each
     * MessagesSendWS object sends one message.
     */
    public void execute() {
        this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class messagesSendTask extends AsyncTask<String, Void, Boolean> {
        private Exception exception;
        private List<MessageBO> messageList = null;

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts false and becomes true only for a reply with status OK. The return in finally
            // hands back the last assigned value.
            Boolean result = false;

            try {
                URL urlToRequest = new URL(app.wsBaseUrl + app.wsWallMessagesSend);
                HttpURLConnection connection = (HttpURLConnection) urlToRequest.openConnection();
                connection.setReadTimeout(app.wsReadTO);
                connection.setConnectTimeout(app.wsConnTO);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                // Send request
                OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
                JSONObject jsonObjSend = new JSONObject();
                try {
                    jsonObjSend.put("pathId", pathId);
                    // app.loginBO must be set before execute. If it is null, the
                    // NullPointerException skips the JSONException catch, reaches the outer catch,
                    // and the listener gets false.
                    jsonObjSend.put("userId", app.loginBO.userId);
                    jsonObjSend.put("text", text);
                    jsonObjSend.put("api_token", app.loginBO.token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                os.write(jsonObjSend.toString());
                os.flush();
                // Closing the writer ends the body. getInputStream then sends the request and
                // throws on an HTTP error status, which also gives false.
                os.close();

                // Get response
                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                BufferedReader br = new BufferedReader(in);
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }

                in.close();
                br.close();

                result = false;

                String response = sb.toString();
                JSONObject jsonObj;

                try {
                    connection.disconnect();

                    try {
                        // Accepts a JSON object or an array whose first element is the object. For
                        // example, [{"status":"OK"}] is read through the array branch, while an
                        // empty body fails both and the outer catch returns false.
                        jsonObj = new JSONObject(response);
                        result = true;
                    } catch (JSONException e) {
                        jsonObj = new JSONArray(response).getJSONObject(0);
                        result = true;
                    }

                    try {
                        if (result) {
                            // Compares the status text exactly, so "OK" gives true while "ok" or
                            // "ERROR" gives false.
                            result = jsonObj.get("status").toString().equals("OK") ? true : false;
                        }

                    }
                    catch(JSONException e)  {
                        // A reply without a status is not a sent message.
                        result = false;
                    }
                }catch(Exception ex)  {
                    result=false;
                }
            } catch(Exception ex)  {
                result = false;
            } finally {
                return result;
            }
        }


        protected void onPostExecute(Boolean result) {
            if(listeners!=null) {
                // Called with false for network errors, unparsable replies and non-OK statuses
                // alike, so the listener cannot tell these apart. With no listener set, the result
                // is discarded.
                listeners.onMessageSend(result);
            }
        }
    }
}
