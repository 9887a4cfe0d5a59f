/*
 * Sends a user's profile answers to the complete-profile service and reports the outcome through a
 * RegisterActionInterface. Callers fill in the answers with the setters and then call execute. The
 * task POSTs the answers together with the token and user id as JSON and maps the reply's status
 * to a code. onPostExecute then turns that code into onComplete, or into onError with a message.
 */
package com.valdafen.android.runtheworld.ws;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.valdafen.android.runtheworld.ApplicationRTW;
import com.valdafen.android.runtheworld.RegisterActionInterface;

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
 	Envia las respuestas de las preguntas del perfil al servicio
 */
public class ProfileQuestions {

	private ApplicationRTW app;

	String api_token;
	String userId;
	String gender;

	String city;
	private CompleteProfileTask task;

	public RegisterActionInterface getRegisterActionInterface() {
		return registerActionInterface;
	}

	public void setRegisterActionInterface(RegisterActionInterface registerActionInterface) {
		this.registerActionInterface = registerActionInterface;
	}

	/**
	 * Must be non-null by the time the task finishes, because onPostExecute calls it without a
	 * check.
	 */
	RegisterActionInterface registerActionInterface;
	/**
	 * Numeric answers left unset are sent as 0, the int default.
	 */
	int age;



	int travel_for;
	int travel_to;
	int often;
	int average;



	public ProfileQuestions(ApplicationRTW app, String api_token, String userId,  RegisterActionInterface _registerActionInterface) {
		this.app = app;
		this.api_token = api_token;
		this.userId = userId;
		this.registerActionInterface = _registerActionInterface;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender){
		this.gender = gender;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getTravel_for() {
		return travel_for;
	}

	public void setTravel_for(int travel_for) {
		this.travel_for = travel_for;
	}

	public int getTravel_to() {
		return travel_to;
	}

	public void setTravel_to(int travel_to) {
		this.travel_to = travel_to;
	}

	public int getOften() {
		return often;
	}

	public void setOften(int often) {
		this.often = often;
	}

	public int getAverage() {
		return average;
	}

	public void setAverage(int average) {
		this.average = average;
	}

	public void execute () {
		// A fresh task is built on every call, so the same object can be submitted again, for
		// example after an error.
		this.task = new CompleteProfileTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class CompleteProfileTask extends AsyncTask <String, Void, Integer> {
		private Exception exception;
		/**
		 * Holds the reply's msg when the status is not OK; it stays null for an OK reply or a
		 * failed request.
		 */
		String message;

		@Override
		protected Integer doInBackground(String... pamas) {

			Integer serverResponseCode = 500;
			try {
				URL url = new URL(app.wsBaseUrl + app.wsCompleteProfile);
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
					jsonData.put("api_token", api_token);
					jsonData.put("userId", userId);
					jsonData.put("average",average);
					jsonData.put("travel_for",travel_for);
					jsonData.put("age",age);
					jsonData.put("travel_to",travel_to);
					jsonData.put("often",often);
					// A null gender or city makes JSONObject.put remove the key, so that answer is
					// left out of the body.
					jsonData.put("gender", gender);
					jsonData.put("city",city);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Cast data to JSON string
				String jsonString = jsonData + "";

				osw.write(jsonString);
				osw.flush();
				osw.close();

				// Read the response

					InputStream response = conn.getInputStream();

					    InputStreamReader isr = new InputStreamReader(response);
					    BufferedReader in = new BufferedReader(isr);
					    StringBuilder sb = new StringBuilder();
					    String line = null;
					    while ((line = in.readLine()) != null) {
					        sb.append(line);
					    }

						String jsonResult = sb.toString();

					    isr.close();
					    in.close();
					    // Reset to 500 so that only a successful parse below raises it to 200.
					    serverResponseCode = 500;
					    conn.disconnect();

					JSONObject jsonResponse = null;
					try {
					    jsonResponse = new JSONObject(jsonResult);
						serverResponseCode = 200;
					} catch (JSONException ex) {
						// Error en el parseo, se intenta como array
						try {
							JSONArray response2 = new JSONArray(jsonResult);
							// For a top-level array only the first element is read; an empty array
							// throws and keeps 500.
							jsonResponse = response2.getJSONObject(0);
							serverResponseCode = 200;
						} catch (JSONException ex2) {
							serverResponseCode = 500;
						}
					}

					if (serverResponseCode == 200 ) {
						try {
							// OK gives 200 and no message; S1 gives 402 and any other status 403,
							// both with msg as the message. A missing status or msg key throws and
							// gives 500.
							if (jsonResponse.get("status").toString().equals("OK")) {
								message = null;
							} else if( jsonResponse.get("status").toString().equals("S1")) {
								message = jsonResponse.get("msg").toString();
								serverResponseCode = 402;
							} else {
								message = jsonResponse.get("msg").toString();
								serverResponseCode = 403;
							}

						} catch (JSONException ex2) {
							serverResponseCode = 500;
						}
					}

			} catch (Exception e) {
				// Network failures and HTTP error statuses from getInputStream end up here with
				// 500 and no message.
				serverResponseCode = 500;
			}
			return serverResponseCode;
		}

		protected void onPostExecute( Integer serverResponseCode )
		{
			// Every code other than 200 becomes onError. When there is no server message, as after
			// a timeout, the fixed no-connection text is used.
			if (serverResponseCode != 200) {
				if(!TextUtils.isEmpty(message))
					registerActionInterface.onError(message);
				else
					registerActionInterface.onError("There is no connection.");
			} else {
				registerActionInterface.onComplete();
			}
		}
	}
}
