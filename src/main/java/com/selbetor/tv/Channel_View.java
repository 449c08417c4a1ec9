/*
 * Shows the details of one channel whose id comes from the launching Intent's "channel_id" extra.
 * onCreate either reuses a channel kept across a configuration change or sends a "channels"
 * request through SelbeTorPlayer_JAPI_Loader. resultCallback picks the matching channel from the
 * reply and passes it to displayResults; if it finds none, it shows a toast and finishes.
 * displayResults picks a layout by screen width and fills in the name, description, site link,
 * logo and test warning.
 */
package com.selbetor.tv;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import io.vov.vitamio.LibsChecker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class Channel_View extends BaseActivity implements SelbeTorPlayer_JAPI_Loader.CompleteListener {
	
	private Context ctx = null;
	/**
	 * Passed to the loader while the request runs, and dismissed in onDestroy so no dialog is left
	 * after the activity goes away.
	 */
	private ProgressDialog dialog = null;
	private int channelId = 0;
	
	/**
	 * Set either from the retained instance or from the reply entry whose key equals channelId; it
	 * stays null when no entry matches.
	 */
	private channel curChannel = null;
	private ImageView imageview = null;
	private Toast toast;
	private SharedPreferences settings = null;
	private ImageButton btn;

	/**
	 * Consumes every key event it receives by returning true, and finishes the activity when BACK
	 * is released.
	 */
	private class MyOnKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
			if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
				switch (keyCode) {
				case android.view.KeyEvent.KEYCODE_BACK:
					finish();
					break;
				}
			}
			return true;
		};
	}

	private void displayResults(final channel thisChannel){
		
		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		float density  = getResources().getDisplayMetrics().density;
		// Width in density-independent pixels, e.g. 720 px at density 2.0 gives 360 dp, which
		// selects the linear layout below.
		float dpWidth  = outMetrics.widthPixels / density;
		
		if(dpWidth < 400) {
			setContentView(R.layout.channel_info_linear);
		}
		else {
			setContentView(R.layout.channel_info);
		}
		TextView channelName = (TextView)findViewById(R.id.channelName);
		TextView description = (TextView)findViewById(R.id.descriptionTextView);
		TextView warning = (TextView)findViewById(R.id.warningTextView);
		View hr = findViewById(R.id.hr);
		Button linkBtn = (Button)findViewById(R.id.toSiteBtn);
		// Opens the channel's link with any activity that handles ACTION_VIEW for that URI.
		linkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(thisChannel.link));
				startActivity(browserIntent);
			}
		});

		channelName.setText(thisChannel.name);
		// An empty description falls back to the channel_no_description string.
		if(thisChannel.description.length()>0){
			description.setText(thisChannel.description);
		}else{
			description.setText(getString(R.string.channel_no_description));
		}
		final ImageView imageview = (ImageView)findViewById(R.id.image);
		final ProgressBar loading = (ProgressBar)findViewById(R.id.loading);
		
		// The logo is not kept in the image loader's memory or disc cache and is shown unscaled,
		// so each call of displayResults loads it again.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.NONE)
		.cacheInMemory(false)
		.cacheOnDisc(false)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
		// Hides the image while loading and shows the spinner instead; on failure both stay
		// hidden, and on success only the image shows.
		imageLoader.displayImage(thisChannel.logo, imageview, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				imageview.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				imageview.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				imageview.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
			}
		});
		// Only test == 1 shows the warning and divider; other values keep the visibility set in
		// the layout.
		if(thisChannel.test == 1){
			warning.setVisibility(View.VISIBLE);
			hr.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Returning curChannel lets onCreate display it after recreation without sending the request
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return curChannel;
	}
	
	@Override
	public void resultCallback(CityCommPlayer_JAPI_Response result) {
		
		JSONObject object = result.getObject();
		String action = result.getAction();
		String response = null;
		
 		// A null object means the request failed; the exception text is shown if there is any, and
 		// the activity finishes either way.
 		if(object == null){
			response = result.getException();
			if(response!=null){
				toast.setText(response);
				toast.show();
			}
			finish();
		}
		else {
			// optString yields an empty string when "message" is absent, which the failure branch
			// below tests.
			response = object.optString("message");
			if(action == "channels"){
				if(!object.isNull("channels")){
					Map<Integer, channel> channels = loadChannels(object);
	
					if(channels != null){
						// A reply without this channelId leaves curChannel null, so the failure
						// branch runs.
						if (channels.containsKey(channelId)){
							curChannel = channels.get(channelId);
						}
					}
				}
			}
			if(curChannel != null){
				displayResults(curChannel);
			}
			else {
				if(response.length() == 0)
					response = getString(R.string.channel_loading_failed);
				
				toast.setText(response);
				toast.show();
				finish();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// When the Vitamio library check fails, onCreate returns before any field or view is set
		// up.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();

		ctx = this;

		// получаем результат из Intent
		Bundle extras = getIntent().getExtras();
		assert extras != null;
		// Bundle.getInt returns 0 when the key is missing.
		channelId = extras.getInt("channel_id");
		dialog = new ProgressDialog(this);
		
		// A single toast is reused, and each message replaces its text.
		toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);

		// Non-null only when the activity is recreated after
		// onRetainCustomNonConfigurationInstance returned a channel.
		final Object data = getLastCustomNonConfigurationInstance();
		
		if(data != null) {
			curChannel = (channel) data;
			displayResults(curChannel);
		} else {
			JSONObject object = new JSONObject();
			JSONObject parameters = new JSONObject();
			try {
				parameters.put("channel_id", channelId);
				parameters.put("with_description", 1);
				// The logo is requested at 150 dp converted to pixels.
				parameters.put("logo_px", Utils.dpToPx(150));
				object.put("parameters", parameters);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The request class is abstract, so an empty anonymous subclass is created.
			CityCommPlayer_JAPI_Request req = new CityCommPlayer_JAPI_Request("channels", object) {};
			// This activity is passed as the CompleteListener along with the progress dialog.
			new SelbeTorPlayer_JAPI_Loader(this, this, dialog).execute(req);
		}
	}
	
    @Override
    public void onBackPressed() { //This Method is called On Back Press Using Back Button
        Log.d("CDA", "onBackPressed Called");
        finish();
    }
}
