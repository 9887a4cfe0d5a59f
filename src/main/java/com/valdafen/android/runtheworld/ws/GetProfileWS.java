/*
 * Fetches the signed-in user's profile from the web service and hands it to a listener as a
 * LoginBO with a status code. The constructor builds one loginTask, and execute runs it on the
 * thread pool. doInBackground posts the user id and api_token taken from app.loginBO, parses the
 * reply and fills loginBO. Then onPostExecute runs on the UI thread, shows any server message and
 * calls the listener. The outer message field is shared: the task writes it in the background and
 * onPostExecute reads it afterwards.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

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

public class GetProfileWS {
    private String account;
    private String password;
    private ApplicationRTW app;
    private String message;
    /**
     * Built once in the constructor, and an AsyncTask runs only once, so each GetProfileWS
     * instance serves a single request.
     */
    private loginTask task;
    private Context context;

    public interface getProfileListener {
        void onGetProfile(LoginBO loginBO, int statusCode);
    }

    /**
     * Read only when the task finishes, so it may be set any time before the request completes. If
     * it is still null, nothing is reported and no toast is shown.
     */
    private getProfileListener listeners;

    public void setOnGetProfileListener(getProfileListener listeners) {
        this.listeners = listeners;
    }

    public GetProfileWS(ApplicationRTW app, Context context)  {
        this.app = app;
        this.context = context;
        this.task = new loginTask();
        this.message ="";
    }


    public void execute() {
        this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the request off the UI thread. Its Boolean result becomes 200 or 500 for the listener.
     */
    class loginTask extends AsyncTask<String, Void, Boolean> {
        private Exception exception;
        private LoginBO loginBO = null;

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false unless a reply parses and its status is OK. The return in finally hands
            // back this value whatever happened in the blocks above.
            Boolean result = false;

            try {
                URL urlToRequest = new URL(app.wsBaseUrl + app.wsGetProfile);
                HttpURLConnection connection = (HttpURLConnection) urlToRequest.openConnection();
                // Both timeouts come from the application object and are in milliseconds, as
                // HttpURLConnection expects.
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
                    // app.loginBO must already hold a logged-in user. If it is null, the
                    // NullPointerException reaches the outer catch and the listener gets 500 with
                    // a null LoginBO.
                    jsonObjSend.put("userId", app.loginBO.userId);
                    jsonObjSend.put("api_token", app.loginBO.token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                os.write(jsonObjSend.toString());
                os.flush();
                // Closing the writer completes the request body. The following getInputStream
                // sends it and throws for an HTTP error status, which also ends in 500.
                os.close();

                // Get response
                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                BufferedReader br = new BufferedReader(in);
                StringBuilder sb = new StringBuilder();
                String output;
                // readLine strips line breaks, so a multi-line reply is joined into one string
                // before parsing.
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }

                in.close();
                br.close();

                result = false;

                String response=sb.toString();
                JSONObject profile,jsonObj;

                try {
                    connection.disconnect();
                    try {
                        // The reply may be a JSON object or an array. For example, a body of
                        // [{"status":"OK",...}] fails here and is read from element 0 below. A
                        // body that is neither, including an empty one, lands in the catch at the
                        // end of this block.
                        jsonObj = new JSONObject(response);
                        result = true;
                    } catch (JSONException e) {
                        jsonObj = new JSONArray(response).getJSONObject(0);
                        result = true;
                    }


                    // If reading status or a profile field throws, result becomes false and the
                    // listener gets 500.
                    try {
                        if (result) {

                            // Any status other than OK leaves loginBO null, and the listener
                            // receives 500. The server's msg, if present, is shown as a toast.
                            if (jsonObj.get("status").toString().equals("OK")) {
                                profile = (JSONObject) jsonObj.get("profile");
                                // getString and getInt throw when a key is absent, so every listed
                                // field must be present. flagTester 1 becomes true, and any other
                                // number becomes false.
                                loginBO = new LoginBO(
                                        jsonObj.get("userId").toString(),
                                        jsonObj.get("token").toString(),
                                        profile.getString("nickName"),
                                        profile.getString("email"),
                                        profile.getString("gender"),
                                        profile.getString("language"),
                                        profile.getString("um"),
                                        profile.getInt("level"),
                                        profile.getString("city"),
                                        profile.getInt("flagTester") == 1,
                                        profile.getString("profileStatus"),
                                        profile.getString("activeOrderId"),
                                        profile.getString("codePromotion"),
                                        profile.getString("dateTo")
                                );

                                // A missing or non-object labels entry throws after loginBO was
                                // built. The listener then gets 500 together with the filled
                                // LoginBO.
                                loginBO.labels = ((JSONObject) jsonObj.get("labels"));
                                result = true;
                            } else {
                                result = false;
                                try {
                                    message = jsonObj.get("msg").toString();
                                }catch (JSONException e) {
                                    // no message to show
                                }  catch (Exception ex){
                                    // no message to show
                                }
                            }
                        }
                    }
                    catch(JSONException e)  {
                        result = false;
                    }catch (Exception ex){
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

                // message is set only for a non-OK status, so a toast appears only when the server
                // refuses and supplies msg.
                if (!message.isEmpty())
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                listeners.onGetProfile(loginBO, result?200:500);
            }
        }
    }
}
