/*
 * Downloads the archive for one path into app-private storage and reports the saved file name to a
 * listener. The constructor fetches the FirebaseAnalytics instance. execute() then runs the nested
 * AsyncTask, which logs a download_path event with the path id and POSTs language, pathId, user
 * id, token and active order id as JSON. On an HTTP 200 it streams the response body to
 * <filesDir>/<pathId>.zip. onPostExecute passes the file name, empty on failure, and 200 or 500 to
 * DownloadedListener.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.PathBO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWS {

    private DownloadedListener listeners;
    private ApplicationRTW app;
    private FirebaseAnalytics mFirebaseAnalytics;

    private String language;
    private String pathId;
    /**
     * Holds the saved file's path after a successful download and is reset to "" on each failure,
     * so listeners can test for an empty string.
     */
    private String filename;
    private String responseMessage;
    private Context context;
    /**
     * One task per instance, and AsyncTask allows a single execution, so each download needs a new
     * DownloadWS.
     */
    private pathsTask task;

    public void setOnDownloaded(DownloadedListener listeners){
        this.listeners = listeners;
    }

    public DownloadWS(ApplicationRTW app, Context context, String language, String pathId){
        this.app = app;
        this.language = language;
        this.pathId = pathId;
        this.context = context;
        task = new pathsTask();
        filename = "";
        responseMessage = "";

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void execute(){
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class pathsTask extends AsyncTask<String, Void, Boolean> {

        private Exception exception;
        private PathBO pathResult;

        public pathsTask(){
            pathResult = null;
        }

        @Override
        protected Boolean doInBackground(String... arguments) {
            boolean responseOK = false;

            pathResult = null;

            try {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pathId);
                // The event is logged before the request is sent, so it counts attempts, including
                // ones that later fail.
                mFirebaseAnalytics.logEvent("download_path", bundle);

                URL url = new URL(app.wsBaseUrl + app.wsDownload);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(app.wsReadTO /* milliseconds */);
                conn.setConnectTimeout(app.wsConnTO /* milliseconds */);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("POST");

                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());

                JSONObject cred = new JSONObject();
                try {
                    cred.put("language", language);
                    cred.put("pathId", pathId);
                    cred.put("userId", app.loginBO.userId);
                    cred.put("api_token", app.loginBO.token);
                    cred.put("activeOrderId", app.loginBO.activeOrderId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                writer.write(cred + "");
                writer.flush();
                writer.close();

                //Receive the response from the server
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream in = conn.getInputStream();

                    try {
                        // Example: with pathId "42" the file is <filesDir>/42.zip. An existing
                        // file of that name is overwritten, since FileOutputStream truncates by
                        // default.
                        filename = context.getFilesDir() + "/" + pathId +".zip";
                        File file = new File(filename);

                        OutputStream output = new FileOutputStream(file);

                        try {
                            try {
                                byte[] buffer = new byte[4 * 1024]; // or other buffer size
                                int read;

                                // Copies in 4 KiB chunks. read returns -1 at end of stream, and
                                // each write uses only the bytes actually read, so a short final
                                // chunk is not padded.
                                while ((read = in.read(buffer)) != -1) {
                                    output.write(buffer, 0, read);
                                }

                                output.flush();
                            } finally {
                                output.close();
                            }
                            // Reached only after the whole body was written and the output stream
                            // closed.
                            responseOK = true;
                        } catch (Exception e) {
                            // Clearing the name marks the failure for the listener. The file
                            // created above is not deleted here.
                            filename = "";
                            e.printStackTrace();
                            Toast.makeText(context, responseMessage, Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        // Closes the network stream whether or not the copy succeeded.
                        in.close();
                    }
                }
                conn.disconnect();
            }catch (Exception ex){
                ex.printStackTrace();
                filename = "";
            }

            return responseOK;
        }

        @Override
        protected void onPostExecute(Boolean responseOK) {
            if(listeners!=null) {
                if(!responseMessage.isEmpty()){
                    Toast.makeText(context, responseMessage, Toast.LENGTH_LONG).show();
                }
                // Runs on the main thread. The code is 200 only when the file was fully saved, and
                // filename is then its full path.
                listeners.OnDownloaded(filename, (responseOK ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR));
            }
        }
    }


    public interface DownloadedListener{
        void OnDownloaded(String filename, int responseCode);
    }
}
