/*
 * Fetches the list of categories for a language and type from the server on a background thread
 * and hands it, with a coarse status, to one registered listener. The constructor stores the query
 * and prepares a single task, and execute starts it. doInBackground POSTs language, type and login
 * token, then parses the reply into CategoryBO objects kept in the task's categoryList.
 * onPostExecute maps the Boolean outcome to 200 or 500; a 200 only means the reply was valid JSON,
 * so the list may be empty or partial.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.os.AsyncTask;

import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.CategoryBO;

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

public class CategoriesWS {
    private ApplicationRTW app;
    private Context context;
    private String language;
    private String type;
    private categoriesTask task;
    /**
     * Holds a single listener; each setter call replaces the previous one, and when it is null at
     * completion the list is discarded.
     */
    private CategoriesListener listeners;

    //da richiamare nell'implements dell'activity o nella classe
    public interface CategoriesListener {
        void onCategoryList(List<CategoryBO> categories, int httpResponse);
    }

    public void setOnCategoriesListener(CategoriesListener listener) {
        listeners = listener;
    }

    /**
     * WS categorie
     * @param app Application
     * @param c activity
     * @param language Lingua desiderata
     * @param type tipo di categorie
     */
    public CategoriesWS(ApplicationRTW app, Context c, String language, String type) {
        this.app = app;
        this.language = language;
        this.type = type;
        context = c;
        // Built once, so execute can be called only once per instance; AsyncTask throws
        // IllegalStateException on a second run.
        task = new categoriesTask();
    }

    //Execute Task
    public void execute() {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Task Class
    class categoriesTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Stays null when the request or JSON parsing fails, so in that case the listener receives
         * null together with 500.
         */
        private List<CategoryBO> categoryList;
        private Exception exception;

        protected Boolean doInBackground(String... urls) {
            Boolean httpResponse = false;
            JSONArray js;
            JSONObject jo = null;
            JSONObject jo2;
            categoryList = null;
            CategoryBO category;

            try {
                URL wsUrl = new URL(app.wsBaseUrl + app.wsCategories);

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
                    jsonInserimento.put("language", language);
                    jsonInserimento.put("type", type);
                    // app.loginBO must be non-null; a NullPointerException escapes the inner
                    // JSONException handler and leaves the result false.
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

                while ((ln = responseUserReader.readLine()) != null) {
                    sb.append(ln);
                }

                // esecuzione della stringa output e acquisizione in una stringa
                String str = sb.toString();
                //chiusura dei vari elementi

                responseUserISR.close();
                responseUserReader.close();

                httpResponse = false;


                requestUserInfo.disconnect();
                // The reply may be a JSON object or an array whose first element holds the result;
                // an empty array or unparsable text leaves the flag false.
                try {
                    jo = new JSONObject(str);
                    httpResponse = true;
                } catch (JSONException err) {
                    try {
                        js = new JSONArray(str);
                        jo = js.getJSONObject(0);
                        httpResponse = true;
                    } catch (JSONException errArray) {
                        httpResponse = false;
                    }
                }

                // From here on no JSON problem resets the true flag. A missing status, or a status
                // other than OK, gives an empty list with 200. A bad element, for example a third
                // entry lacking categoryName, keeps the first two entries and still reports 200.
                if(httpResponse) {
                    categoryList = new ArrayList<>();
                    try {
                        if (jo.get("status").toString().equals("OK")) {
                            js = jo.getJSONArray("Categories");
                            for(int i = 0; i < js.length(); i++) {
                                jo2 = js.getJSONObject(i);

                                // Each element needs idCategory, categoryName and
                                // categoryDescription; getString throws JSONException if any is
                                // absent, which ends the loop.
                                category = new CategoryBO(jo2.getString("idCategory"), jo2.getString("categoryName"), jo2.getString("categoryDescription"));
                                categoryList.add(category);
                            }
                        }
                    } catch (JSONException err) {
                        // httpResponse mantiene l'ultimo valore, la lista resta parziale
                    }
                }
            } catch (Exception err) {
                // httpResponse mantiene l'ultimo valore
            }
            return httpResponse;
        }

        protected void onPostExecute(Boolean result) {
            if(listeners != null) {
                // result is never null because doInBackground always returns its Boolean local,
                // which starts as false, so unboxing here cannot fail.
                listeners.onCategoryList(categoryList, result ? 200 : 500);
            }
        }
    }
}
