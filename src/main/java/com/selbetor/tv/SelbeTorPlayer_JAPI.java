/*
 * Performs one JSON POST per request call. makeJSON adds the service fields to the caller's
 * object, sendRequest posts it and hands back the body stream only for HTTP 200, and getJSON reads
 * and parses that stream. Any failure makes request return null and leaves a description in the
 * public exception field. Nothing in this class resets that field, so a message from an earlier
 * failed call stays on the same instance. sessionKey and apiURL hold defaults that
 * SelbeTorPlayer_JAPI_Loader overwrites from preferences before each call.
 */
package com.selbetor.tv;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SelbeTorPlayer_JAPI {
	
	public String apiURL = "https://tv.provider.example/api/";
	public String apiVersion = "0.2";
	public String appName = "Small TV";
	public String versionName = "0.3.22";
	public String sessionKey = "";
	/**
	 * Set by whichever step fails; it stays null while every call succeeds.
	 */
	public String exception = null;
	/**
	 * Request method
	 * @param action
	 * @param object
	 * @return JSONObject || null
	 */
	public JSONObject request(String action, JSONObject object) {
		// makeJSON adds its fields to the caller's JSONObject itself, so the request object passed
		// in is modified.
		String request = makeJSON(action, object);
		if (request.length() > 0) {
			try
			{
				InputStream ips = sendRequest(request);
				if (ips != null) {	
					// The response replaces the local reference; the method returns either the
					// parsed reply or null.
					object = getJSON(ips);
					ips.close();
				} else {
					object = null;
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// getJSON and sendRequest catch their own IOExceptions, so in practice only
				// ips.close() leads here, as Code 4.
				exception = "API HTTP Error (Code 4): "+ e.getMessage();
				object = null;
			}
		} else {
			object = null;
		}
		return object;
	}
	
	/* Дополняет объект служебными полями и возвращает его как JSON-строку */
	private String makeJSON(String action, JSONObject object) {
		try
		{
			// These keys overwrite any caller values with the same names.
			object.put("apiversion", apiVersion);
			object.put("action", action);
			object.put("session_key", sessionKey);
			object.put("app", appName);
			object.put("app_version", versionName);
			// Sends the default locale's language code, for example "ru" or "en".
			object.put("language", Locale.getDefault().getLanguage());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return object.toString();
	}
	
	/**
	 * Читает ответ сервера и разбирает его в JSONObject
	 */
	private JSONObject getJSON(InputStream ips) {
		BufferedReader streamReader;
		String inputStr = "";
		StringBuilder responseStrBuilder = new StringBuilder();
		JSONObject result = null;
		
		try {
			streamReader = new BufferedReader(new InputStreamReader(ips, "UTF-8"));
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);
			// An empty or non-JSON body throws JSONException and leads to the parse-error message
			// with a null result.
			result = new JSONObject(responseStrBuilder.toString());
		}
		catch(IOException e) {
			exception = "API IO Error: "+ e.getMessage();
		}
		catch(JSONException e) {
			exception = "API Parse Error: "+ e.getMessage();
		}
		return result;
	}
	/* отправляет запрос к api серверу и возвращает поток ответа */
	@SuppressLint("NewApi") private InputStream sendRequest(String request) {
		InputStream is = null;
		// The connection must open within 3 s, and after that each wait for data may last up to 5
		// s.
		int timeoutConnection = 3000;
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// A new client is built for each call, so no connection or cookie state is shared between
		// requests.
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(apiURL);
		
		try {
		 	httppost.setHeader("Content-Type", "application/json; charset=utf-8");
			httppost.setHeader("User-Agent", "CityComm Player ("+ android.os.Build.VERSION.RELEASE +", "+ android.os.Build.BRAND +")");
			httppost.setEntity(new StringEntity(request, "UTF-8"));
			//Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			is = response.getEntity().getContent();
			
			StatusLine sl = response.getStatusLine();	
			
			// Only status 200 counts as success; a 404, for example, stores Code 1 with its reason
			// phrase and returns null.
			if (sl.getStatusCode() == HttpStatus.SC_OK) {
				return is;
			} else {
				exception = "API HTTP Error (Code 1): "+ sl.getReasonPhrase();
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			exception = "API HTTP Error (Code 2): "+ e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			exception = "API HTTP Error (Code 3): "+ e.getMessage();
		}
		return null;
	}
}
