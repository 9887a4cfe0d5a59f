/*
 * Fetches the running paths for a city and its tags on a background thread and delivers the list
 * to a listener on the UI thread. The constructor captures the request inputs and creates one
 * pathsTask, which execute runs on the shared thread pool. Online, the task POSTs the city id, its
 * tag ids, the login data and the position as JSON. Offline, it reads the same cached JSON key
 * that PathWS uses and keeps only the paths of the given city. The parsed list and a 200 or 500
 * code reach onPathList through onPostExecute.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.CityBO;
import com.valdafen.android.runtheworld.bo.PathBO;
import com.valdafen.android.runtheworld.bo.TagBO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 	Task consultar los paths de una ciudad/tag
 */
public class PathsWS {
	private ApplicationRTW app;
	private CityBO cityBO;
	private pathsTask task;
	private String language;
	private LatLng position;
	private PathsListener listeners;

	private Context context;
	public void setOnPathsListener(PathsListener listeners) {
		this.listeners = listeners;
	}

	public interface PathsListener {

	    /**
	     * listPath is never null, since it is created at the start of doInBackground; after a
	     * failure it holds whatever paths were parsed before the error, possibly none.
	     */
	    public void onPathList(List<PathBO> listPath, int serverResponseCode);
	}

	public PathsWS(ApplicationRTW app, Context context, String language, CityBO cityBO, LatLng position) {
		this.app = app;
		this.language = language;
		this.cityBO = cityBO;
		this.context = context;
		this.task = new pathsTask();
		this.position = position;
	}


	public void execute(){
		// The task is built once in the constructor, so each instance can be executed only once.
		this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The Integer result is the code handed to the listener, and pathList collects the paths built
	 * along the way.
	 */
	class pathsTask extends AsyncTask<String, Void, Integer> {
		private Exception exception;
		private List<PathBO> pathList = null;

		@Override
		protected Integer doInBackground(String... paramas) {
			Integer serverResponseCode = 500;
			pathList = new ArrayList<PathBO>();

			try {
				String jsonResult = "";
				if (!app.offline) {
					URL url = new URL(app.wsBaseUrl + app.wsPaths);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(app.wsReadTO);
					conn.setConnectTimeout(app.wsConnTO);
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setDoInput(true);

					OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());

					// Create data to send
					JSONObject jsonData = new JSONObject();

					try {
						// Each tag becomes an object with a single tagId field, and an empty tag
						// list sends an empty array. A null cityBO.tags throws
						// NullPointerException here, which the outer catch turns into 500.
						JSONArray jsonTags = new JSONArray();

						for (TagBO tag : cityBO.tags) {
							JSONObject jsonTag = new JSONObject();
							jsonTag.put("tagId", tag.id);
							jsonTags.put(jsonTag);
						}

						jsonData.put("language", PathsWS.this.language);
						jsonData.put("cityId", cityBO.cityId);
						jsonData.put("tags", jsonTags);

						jsonData.put("api_token", app.loginBO.token);
						jsonData.put("userId", app.loginBO.userId);
						jsonData.put("lat", PathsWS.this.position.getLatitude());
						jsonData.put("lon", PathsWS.this.position.getLongitude());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Cast data to JSON string
					String jsonString = jsonData + "";

					osw.write(jsonString);

					osw.flush();
					osw.close();

					InputStream response = conn.getInputStream();

					InputStreamReader isr = new InputStreamReader(response);
					BufferedReader in = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}

					jsonResult = sb.toString();

					isr.close();
					in.close();
					conn.disconnect();
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					try {
						String json_str = prefs.getString("offline_path_json", "{\"status\":\"OK\",\"Cities\":[], \"Paths\":[]}");
						JSONObject json = new JSONObject(json_str);

						jsonResult = json.toString();
					} catch (JSONException ex) {
						// Error en el parseo
					}
				}

				// Reset so that only a successful parse below can raise the code to 200.
				serverResponseCode = 500;

				JSONObject jsonResponse = null;
				try {
					jsonResponse = new JSONObject(jsonResult);
					serverResponseCode = 200;
				} catch (JSONException ex) {
					// Error en el parseo, se intenta como array
					try {
						JSONArray response = new JSONArray(jsonResult);
						// A top-level array is read through its first element only; an empty array
						// throws and keeps 500.
						jsonResponse = response.getJSONObject(0);
						serverResponseCode = 200;
					} catch (JSONException ex2) {
						serverResponseCode = 500;
					}
				}

				if (serverResponseCode == 200) {
					try {
						// A status other than OK leaves the code at 200 with an empty list.
						if (jsonResponse.get("status").toString().equals("OK")) {
							JSONArray pathsJSONArray = jsonResponse.getJSONArray("Paths");

							for (int i = 0; i < pathsJSONArray.length(); i++) {
								JSONObject pathJSON = pathsJSONArray.getJSONObject(i);

								// Fills in a missing pathUpdateDate with an empty string so the
								// later getString call does not throw.
								if (!pathJSON.has("pathUpdateDate"))
									pathJSON.put("pathUpdateDate","");

								PathBO pathBO;
								// The list uses the shorter PathBO constructor without the long
								// descriptive fields; entries lacking pathDownloadDate get empty
								// dates and the fixed product id literal.
								if(pathJSON.has ("pathDownloadDate") )
									pathBO = new PathBO(pathJSON.getString("idPath"), pathJSON.getString("pathName"), pathJSON.getString("pathShortDescription"), pathJSON.getString("pathDescription"), pathJSON.getString("pathKm"), pathJSON.getInt("pathPoi"), pathJSON.getString("pathDistance"), pathJSON.getString("pathBuyDate"), pathJSON.getString("pathDownloadDate"), pathJSON.getString("pathUpdateDate"), pathJSON.getString("pathStoreProductId"), pathJSON.getDouble("pathLat"), pathJSON.getDouble("pathLng"), pathJSON.getInt("pathZoom"), pathJSON.getString("cityId"),"");
								else
									pathBO = new PathBO(pathJSON.getString("idPath"), pathJSON.getString("pathName"), pathJSON.getString("pathShortDescription"), pathJSON.getString("pathDescription"), pathJSON.getString("pathKm"), pathJSON.getInt("pathPoi"), pathJSON.getString("pathDistance"), "", "", "","00007", pathJSON.getDouble("pathLat"), pathJSON.getDouble("pathLng"), pathJSON.getInt("pathZoom"), pathJSON.getString("cityId"),"");
								// Offline, the cache covers every city, so a path is kept only
								// when its cityId equals the requested one; online, the server's
								// list is taken whole.
								if (app.offline) {
									if (pathBO.cityId.equals(cityBO.cityId))
									pathList.add(pathBO);
								}
								else

									pathList.add(pathBO);
							}
						}
					} catch (JSONException ex2) {
						// A malformed entry stops the loop and gives 500, but pathList keeps the
						// entries added before it.
						ex2.getStackTrace();
						serverResponseCode = 500;
					}


				}
			} catch (Exception e) {
				// Network errors, HTTP error statuses thrown by getInputStream, and null inputs
				// such as position all end here as 500.
				serverResponseCode = 500;
				e.getStackTrace();
			}

			return serverResponseCode;
		}

		/**
		 * Runs on the UI thread and passes the list and code unchanged.
		 */
		protected void onPostExecute(Integer serverResponseCode) {
			if (listeners != null)
				listeners.onPathList(pathList, serverResponseCode);
		}

	}
}
