/*
 * Fetches one running path by id on a background thread and hands it to a listener on the UI
 * thread. The constructor stores the request inputs and builds a single pathsTask, which execute
 * runs on the shared thread pool. Because an AsyncTask runs only once, each PathWS instance serves
 * one request. Online, the task POSTs a JSON request and reads the reply; offline, it reads a
 * cached JSON string from the default SharedPreferences. Both sources go through the same parser,
 * which builds PathBO objects with their images, and onPostExecute reports the kept path with 200
 * or 500.
 */
package com.valdafen.android.runtheworld.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.bo.Media;
import com.valdafen.android.runtheworld.bo.PathBO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 	Task consultar un path por su id
 */
public class PathWS {
	private ApplicationRTW app;
	private pathsTask task;
	private String language;
	private String pathId;
	/**
	 * Sent as lat/lon in the online request, so it must be non-null there; otherwise the
	 * NullPointerException is caught by the outer handler and the listener gets 500.
	 */
	private LatLng position;
	/**
	 * Only one listener is held, and onPostExecute skips the callback when it is null.
	 */
	private PathsListener listeners;

	private Context context;
	public void setOnPathsListener(PathsListener listeners) {
		this.listeners = listeners;
	}

	public interface PathsListener {
		/**
		 * Called on the UI thread with the parsed path, or null when none was kept, and 200 when
		 * the reply text parsed as JSON or 500 otherwise.
		 */
		public void OnPath(PathBO pathBO, int serverResponseCode);
	}

	public PathWS(ApplicationRTW app, Context context, String language, String pathID, LatLng position) {
		this.app = app;
		this.language = language;
		this.pathId = pathID;
		this.context = context;
		this.task = new pathsTask();
		this.position = position;
	}


	public void execute(){
		// The task is created once in the constructor, so a second call on the same instance makes
		// AsyncTask throw IllegalStateException.
		this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The Boolean result only says whether the reply text parsed; pathResult carries the path
	 * itself across to onPostExecute.
	 */
	class pathsTask extends AsyncTask<String, Void, Boolean> {
		private Exception exception;
		private PathBO pathResult = null;

		@Override
		protected Boolean doInBackground(String... paramas) {
			Boolean success = false;
			pathResult = null;
			try {
				String jsonResult = "";
				if (!app.offline) {
					URL url = new URL(app.wsBaseUrl + app.wsPath);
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
						jsonData.put("language", PathWS.this.language);

						jsonData.put("pathId", PathWS.this.pathId);

						// loginBO must be set before execute; a null login throws, the outer catch
						// handles it, and the listener gets 500.
						jsonData.put("api_token", app.loginBO.token);
						jsonData.put("userId", app.loginBO.userId);
						jsonData.put("lat", PathWS.this.position.getLatitude());
						jsonData.put("lon", PathWS.this.position.getLongitude());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Cast data to JSON string
					String jsonString = jsonData + "";

					osw.write(jsonString);

					osw.flush();
					// Closing the writer ends the request body, which must be complete before
					// getInputStream reads the reply.
					osw.close();

					// An HTTP error status of 400 or above makes getInputStream throw IOException,
					// which the outer catch turns into false and 500.
					InputStream response = conn.getInputStream();

					InputStreamReader isr = new InputStreamReader(response);
					BufferedReader in = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops line breaks, which JSON does not need, so the lines are
					// simply joined.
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
						// The default holds status OK and an empty Paths array, so with nothing
						// cached the task reports 200 with a null path.
						String json_str = prefs.getString("offline_path_json", "{\"status\":\"OK\",\"Cities\":[], \"Paths\":[]}");
						JSONObject json = new JSONObject(json_str);

						// Parsing and re-serializing checks that the cache holds a JSON object; on
						// a parse error jsonResult stays empty, the parse below fails, and the
						// result is 500.
						jsonResult = json.toString();
					} catch (JSONException ex) {
						// Error en el parseo
					}
				}

				// success only means the text parsed; a status other than OK still reports 200,
				// with a null path.
				JSONObject jsonResponse = null;
				try {
					jsonResponse = new JSONObject(jsonResult);
					success = true;

				} catch (JSONException ex) {
					// Error en el parseo, se intenta como array
					try {
						// For a top-level array only the first element is read; an empty array
						// throws and leaves success false.
						JSONArray response = new JSONArray(jsonResult);
						jsonResponse = response.getJSONObject(0);
						success = true;

					} catch (JSONException ex2) {
						success = false;
					}
				}

				if (success) {
					try {
						if (jsonResponse.get("status").toString().equals("OK")) {
							JSONArray pathsJSONArray = jsonResponse.getJSONArray("Paths");

							for (int i = 0; i < pathsJSONArray.length(); i++) {
								JSONObject pathJSON = pathsJSONArray.getJSONObject(i);

								// Adds an empty pathUpdateDate so the getString call below finds
								// the key instead of throwing.
								if (!pathJSON.has("pathUpdateDate"))
									pathJSON.put("pathUpdateDate","");

								PathBO pathBO;
								// Records without pathDownloadDate get empty buy, download and
								// update dates and the fixed product id literal shown in the else
								// branch.
								if(pathJSON.has ("pathDownloadDate") )
									pathBO = new PathBO(pathJSON.getString("idPath"), pathJSON.getString("pathName"), pathJSON.getString("pathShortDescription"), pathJSON.getString("pathDescription"), pathJSON.getString("pathKm"), pathJSON.getInt("pathPoi"), pathJSON.getString("pathCityName"), pathJSON.getString("pathBestMomentToRun"), pathJSON.getString("pathLightAndSafety"), pathJSON.getString("pathRoute"), pathJSON.getString("pathFountainsAndToiletes"), pathJSON.getString("pathGettingThereAndAway"), pathJSON.getString("pathRemember"), pathJSON.getString("pathGoFurtherShorter"), pathJSON.getString("pathHinteAndCuriosities"), pathJSON.getString("pathUserfullLinks"),pathJSON.getString("pathAuthor"), pathJSON.getString("pathAuthorName"), pathJSON.getString("pathDistance"), pathJSON.getString("pathBuyDate"), pathJSON.getString("pathDownloadDate"), pathJSON.getString("pathUpdateDate"), pathJSON.getString("pathStoreProductId"), pathJSON.getDouble("pathLat"), pathJSON.getDouble("pathLng"), pathJSON.getInt("pathZoom"), pathJSON.getString("cityId"),pathJSON.getString("pathTest"));
								else
									pathBO = new PathBO(pathJSON.getString("idPath"), pathJSON.getString("pathName"), pathJSON.getString("pathShortDescription"), pathJSON.getString("pathDescription"), pathJSON.getString("pathKm"), pathJSON.getInt("pathPoi"), pathJSON.getString("pathCityName"), pathJSON.getString("pathBestMomentToRun"), pathJSON.getString("pathLightAndSafety"), pathJSON.getString("pathRoute"), pathJSON.getString("pathFountainsAndToiletes"), pathJSON.getString("pathGettingThereAndAway"), pathJSON.getString("pathRemember"), pathJSON.getString("pathGoFurtherShorter"), pathJSON.getString("pathHinteAndCuriosities"), pathJSON.getString("pathUserfullLinks"),pathJSON.getString("pathAuthor"), pathJSON.getString("pathAuthorName"), pathJSON.getString("pathDistance"), "", "", "","00007", pathJSON.getDouble("pathLat"), pathJSON.getDouble("pathLng"), pathJSON.getInt("pathZoom"), pathJSON.getString("cityId"),pathJSON.getString("pathTest"));

								// Each path must carry an images array; a missing one throws
								// JSONException, caught below, which keeps success true and
								// pathResult as it was.
								JSONArray imagesJSONArray = pathJSON.getJSONArray("images");

								for (int j = 0; j < imagesJSONArray.length(); j++) {
									JSONObject mediaJSON = imagesJSONArray.getJSONObject(j);

									Media mediaBO = new Media(mediaJSON.getString("MEDIA_NAME"), mediaJSON.getString("MEDIA_DESCRIPTION"), mediaJSON.getString("ID_MEDIA"), mediaJSON.getString("MEDIA_URL"), mediaJSON.getInt("MEDIA_TYPE"));
									pathBO.images.add(mediaBO);
								}


								// Offline, the cache may hold many paths, so only the one whose id
								// equals pathId is kept. Online, each entry overwrites the result,
								// so with several entries the last one wins.
								if (app.offline) {
									if (pathBO.pathId.equals(PathWS.this.pathId)) {
										pathResult = pathBO;
									}
								} else
									pathResult = pathBO;

							}
						}

					} catch (JSONException ex2) {
						ex2.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		/**
		 * Runs on the UI thread after doInBackground and maps true to 200 and false to 500.
		 */
		protected void onPostExecute(Boolean success) {
			if (listeners != null)

				listeners.OnPath(pathResult, (success ? 200 : 500));
		}

	}
}
