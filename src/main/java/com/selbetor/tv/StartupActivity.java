/*
 * Launcher screen. It first checks that the Vitamio libraries are available, then opens the
 * category or grid activity according to the stored currentView value. It stays underneath as a
 * fallback that shows a status text and a retry button. Whenever the started activity returns, the
 * text is refreshed from the current network state.
 */
package com.selbetor.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.vov.vitamio.LibsChecker;

public class StartupActivity extends ActionBarActivity {
	private Context ctx;
	
	public void onStop(){		
		super.onStop();		
	}
	
	public void onDestroy(){
		super.onDestroy();
		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the check fails, onCreate stops before the layout is set or anything is started.
		if (!LibsChecker.checkVitamioLibs(this)) {
			return;
		}
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		ctx = this;
		setContentView(R.layout.startup);
		
		Button btn = (Button)findViewById(R.id.btn_retry);
		btn.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
					startup();
	         }
		});
		setText();
		// Starts the main activity right away; the retry button repeats the same step.
		startup();
	}
	
	private void startup() {
		Intent startActivityIntent;
		SharedPreferences settings = getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE);
		String startView = settings.getString("currentView", "grid");
		// Only the exact value "category" selects the category screen; "grid", a missing value or
		// anything else opens the grid.
		if (startView.compareTo("category") == 0) {
			startActivityIntent = new Intent(ctx, ImageCategoryActivity.class);
		} else {
			startActivityIntent = new Intent(ctx, ImageGridActivity.class);
		}
		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 1 makes onActivityResult run when that activity finishes, which refreshes
		// the status text.
		startActivityForResult(startActivityIntent, 1);
	}
	
	private void setText() {
		// Status String Текст должен меняться в зависимости от состояния соединения с сетью
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		String msg = getString(R.string.startup_get_error_network);
		// With no active connected network, the network error text stays; otherwise the generic
		// startup failure text is used.
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			msg = getString(R.string.startup_failed);
		}
		
		TextView txt = (TextView)findViewById(R.id.text);
		txt.setText(msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request or result code, since this screen is only seen again after the main
		// activity ends.
		setText();
	}
}
