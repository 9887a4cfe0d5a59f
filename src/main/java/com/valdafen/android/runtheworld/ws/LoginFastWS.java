/*
 * Signs a user in with account and password and, on success, stores the resulting LoginBO in the
 * application object as well as passing it to a listener. The constructor keeps the credentials
 * and builds one loginTask, which execute runs on the thread pool. doInBackground posts the
 * credentials with version 2, parses the reply and maps its status to a code: OK gives 200, S1
 * gives 402, any other status 403, and any failure 500. onPostExecute then shows the server's msg
 * as a toast, if any, and calls the listener on the UI thread.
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

public class LoginFastWS {
    private String account;
    private String password;
    private ApplicationRTW app;
    private String message;
    /**
     * Created once per instance, and AsyncTask throws IllegalStateException if the same task is
     * executed twice, so each object handles one login.
     */
    private loginTask task;
    private Context context;

    public interface LoginListener {
        void onLogin(LoginBO loginBO, int statusCode);
    }

    /**
     * Checked only when the task ends, so it may be set after execute while the request is still
     * running. With no listener, the toast is skipped too.
     */
    private LoginListener listeners;

    public void setOnLoginListener(LoginListener listeners) {
        this.listeners = listeners;
    }

    public LoginFastWS(ApplicationRTW app, Context context, String account, String password)  {
        this.app = app;
        this.account = account;
        this.password = password;
        this.context = context;
        this.task = new loginTask();
        this.message ="";
    }


    public void execute() {
        this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class loginTask extends AsyncTask<String, Void, Integer> {
        private Exception exception;
        private LoginBO loginBO = null;

        @Override
        protected Integer doInBackground(String... params) {
            // Starts at 500 and is reset to 500 once the reply is read, so any path that throws
            // before a status is classified reports 500. The return in finally returns whatever
            // value was reached.
            Integer result=500;

            try {
                URL urlToRequest = new URL(app.wsBaseUrl + app.wsLoginFast);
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
                    jsonObjSend.put("account", account);
                    jsonObjSend.put("password", password);
                    jsonObjSend.put("version", 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                os.write(jsonObjSend.toString());
                os.flush();
                // Closing the writer finishes the body. getInputStream then sends the request, and
                // an HTTP error status makes it throw into the outer catch, giving 500.
                os.close();

                // Get response
                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                BufferedReader br = new BufferedReader(in);
                StringBuilder sb = new StringBuilder();
                String output;
                // Lines are concatenated without separators, which keeps JSON valid because line
                // breaks there can only be whitespace.
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }

                in.close();
                br.close();

                result=500;

                String response=sb.toString();
                JSONObject profile,jsonObj;

                try {//Catch exception
                    connection.disconnect();
                    try {
                        // Accepts either a JSON object or an array whose first element is the
                        // object. If neither parses, the JSONException is caught by the outer
                        // catch and the result is 500.
                        jsonObj = new JSONObject(response);
                        result=200;
                    } catch (JSONException e) {
                        jsonObj = new JSONArray(response).getJSONObject(0);
                        result=200;
                    }


                    try {//Catch exception
                        // At this point 200 only means the body parsed. It is replaced below by
                        // the code for the server's status.
                        if (result == 200) {

                            if (jsonObj.get("status").toString().equals("OK")) {
                                // The cast throws ClassCastException if profile is not an object.
                                // The JSONException catch does not take that, so it falls through
                                // to the outer catch and still yields 500.
                                profile = (JSONObject) jsonObj.get("profile");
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
                                        profile.getInt("flagTester")==1,
                                        profile.getString("profileStatus"),
                                        profile.getString("activeOrderId"),
                                        profile.getString("codePromotion"),
                                        profile.getString("dateTo")
                                );

                                // app.loginBO is assigned only after labels is read, so a reply
                                // missing any required field leaves the previous app.loginBO
                                // untouched.
                                loginBO.labels=((JSONObject)jsonObj.get("labels"));
                                app.loginBO = loginBO;
                                result = 200;
                            }else if(jsonObj.get("status").toString().equals("S1")) {
                                result = 402;
                                // If msg is missing, the JSONException replaces 402 with 500. For
                                // example, {"status":"S1","msg":"Pay"} gives 402 and a toast
                                // reading Pay, while {"status":"S1"} gives 500 and no toast.
                                message = jsonObj.get("msg").toString();
                            }else{
                                result = 403;
                                message = jsonObj.get("msg").toString();
                            }
                        }

                    }
                    catch(JSONException e)  {
                        result=500;
                    }
                }catch(Exception ex)  {
                    result=500;
                }
            } catch(Exception ex)  {
                result=500;
            } finally {
                return result;
            }
        }


        protected void onPostExecute(Integer result) {
            if(listeners!=null) {

                if (!message.isEmpty())
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                // The code is passed on as is. loginBO is null for 402 and 403, and non-null only
                // at 200 or when labels failed after it was built.
                listeners.onLogin(loginBO, result);
            }
        }
    }
}
