/*
 * Runs one API request on a background thread through AsyncTask. Before each request it loads the
 * session key and API URL from private preferences. An optional progress dialog is kept
 * non-cancelable while loading. The response, or null on failure, is passed to the listener on the
 * UI thread.
 */
package com.selbetor.tv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelbeTorPlayer_JAPI_Loader extends AsyncTask<CityCommPlayer_JAPI_Request, Void, CityCommPlayer_JAPI_Response> {
	private SelbeTorPlayer_JAPI api = new SelbeTorPlayer_JAPI();
	public ProgressDialog dialog = null;
	public Context context;
	public Exception exception;
	public List<Map<String, String>> reqapi;
	private CompleteListener listener;
	
	protected SelbeTorPlayer_JAPI_Loader() {};
	
    public SelbeTorPlayer_JAPI_Loader(Context context, CompleteListener listener, ProgressDialog dialog) {
        this.context = context;
        if (dialog != null) {
        	this.dialog = dialog;
        	// Cancelable again in onPostExecute, so the user cannot dismiss the dialog while the
        	// request runs.
        	this.dialog.setCancelable(false);
        }
        this.listener = listener;
    }
    
    public interface CompleteListener {
    	void resultCallback(CityCommPlayer_JAPI_Response result);
    }

    protected void onPreExecute() {
        if (dialog != null) {
        	dialog.setMessage(context.getString(R.string.api_loading));
        	dialog.show();
        }
    }

	@Override
	protected CityCommPlayer_JAPI_Response doInBackground(CityCommPlayer_JAPI_Request...
		params) {
		SharedPreferences settings;
		CityCommPlayer_JAPI_Response result = null;
	
		try {
			settings = context.getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
			api.sessionKey = settings.getString("sessionKey", "");
			// A stored apiURL overrides the default built into SelbeTorPlayer_JAPI.
			api.apiURL = settings.getString("apiURL", api.apiURL);
		  	// Only the first request is used; with no requests the result stays null.
		  	if(params.length > 0) {
		  		String req = params[0].getAction();
		  		JSONObject object = params[0].getObject();
			  	object = api.request(req, object);
			  	// The response carries api.exception, so failures inside the API class reach the
			  	// listener as text.
			  	result = new CityCommPlayer_JAPI_Response(req, object, api.exception){};
		  	}
		} catch(Exception e) {
			// Any other exception is kept here and the listener receives null.
			this.exception = e;
		}
		return result;
	}

    public void onDestroy() {
    	// With the dialog cleared, onPostExecute no longer touches a dialog from a destroyed
    	// screen.
    	dialog = null;
    }

    @Override
    protected void onPostExecute(CityCommPlayer_JAPI_Response result) {
        if (dialog != null) {
        	if (dialog.isShowing())
        		dialog.dismiss();
        	dialog.setCancelable(true);
        }
    	// Called even with a null result, so the listener must handle null.
    	listener.resultCallback(result);
    }
}
