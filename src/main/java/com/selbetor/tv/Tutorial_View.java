package com.selbetor.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown before the first playback: explains the player's gestures and keys. Its button stores
 * helpViewed, so later taps open the player directly, and opens the player for the channel it was
 * given.
 */
public class Tutorial_View extends ActionBarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.tutorial);

		// 0 when the extra is missing; it is passed on unchanged to the player.
		final int channelId = getIntent().getIntExtra("channel_id", 0);
		Button btn = (Button) findViewById(R.id.tutorial_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences("CityCommPlayerTV", Context.MODE_PRIVATE).edit();
				editor.putBoolean("helpViewed", true);
				// commit writes before returning, so the flag is stored before the player starts
				// and this screen finishes.
				editor.commit();
				Intent intent = new Intent(Tutorial_View.this, SelbeTorPlayer_View.class);
				intent.putExtra("channel_id", channelId);
				startActivity(intent);
				// Finishing takes the tutorial off the back stack, so Back from the player does
				// not return here.
				finish();
			}
		});
	}
}
