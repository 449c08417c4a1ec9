package com.selbetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The player: which stream it plays, stepping streams and modes, swiping to neighbours and the programme guide. */
public class PlayerTest extends ScreenTestBase {
	private final List<ActivityController<SelbeTorPlayer_View>> players = new ArrayList<>();

	private ActivityController<SelbeTorPlayer_View> play(int channelId) {
		ActivityController<SelbeTorPlayer_View> player = Robolectric.buildActivity(SelbeTorPlayer_View.class,
				new Intent().putExtra("channel_id", channelId)).setup();
		players.add(player);
		return player;
	}

	@Before
	public void openTheGrid() throws Exception {
		showChannelGrid();
	}

	/** Destroying the players stops their programme-guide timers. */
	@After
	public void closePlayers() {
		for (ActivityController<SelbeTorPlayer_View> player : players) {
			if (!player.get().isDestroyed()) player.destroy();
		}
	}

	private static String path(Activity player) {
		return ReflectionHelpers.getField(player.findViewById(R.id.surface_view), "path");
	}

	private void waitForStream(final Activity player, final String urlEnd) throws Exception {
		waitFor("the stream " + urlEnd, () -> String.valueOf(path(player)).endsWith(urlEnd));
	}

	private static void key(Activity player, int keyCode) {
		player.findViewById(R.id.surface_view).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void playsThePreferredStreamStepsWithTheDpadAndKeepsStreamAndModePerChannel() throws Exception {
		ActivityController<SelbeTorPlayer_View> first = play(1);
		SelbeTorPlayer_View player = first.get();
		waitForStream(player, "/hls/1/102.m3u8");
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(path(player), path(player).endsWith("/hls/1/103.m3u8"));
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(path(player), path(player).endsWith("/hls/1/101.m3u8"));

		player.findViewById(R.id.upper_button).performClick();	// the default mode 1 (scale) -> 2
		assertEquals(player.getString(R.string.video_mode_stretch), toast());
		first.pause().stop();
		assertEquals(2, prefs.getInt("vmodeq-1", -1));
		assertEquals(101, prefs.getInt("chlastq-1", -1));

		SelbeTorPlayer_View again = play(1).get();
		waitForStream(again, "/hls/1/101.m3u8");
		again.findViewById(R.id.upper_button).performClick();	// the stored mode 2 -> 3
		assertEquals(again.getString(R.string.video_mode_zoom), toast());
	}

	@Test
	public void aDpadPressBeforeTheStreamsAnswerIsIgnored() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {	// takes requests, never answers
			prefs.edit().putString("apiURL", "http://127.0.0.1:" + silent.getLocalPort() + "/api/").commit();
			SelbeTorPlayer_View player = play(1).get();
			key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
			key(player, KeyEvent.KEYCODE_DPAD_LEFT);
			assertFalse(player.isFinishing());
		}
	}

	@Test
	public void aVerticalFlingOpensTheNearestNeighbourByOrderby() throws Exception {
		final SelbeTorPlayer_View player = play(1).get();	// orderby 30; type 1 also has 10, 20, 40, 50 and 90
		waitFor("the neighbours", () -> ReflectionHelpers.getField(player, "channels") != null);
		fling(player, 600, 300);	// finger up: the next lower orderby, channel 4 (20)
		assertEquals(4, nextPlayerChannel(player));
		assertTrue(player.isFinishing());
		fling(player, 300, 600);	// finger down: the next higher orderby, channel 6 (40)
		assertEquals(6, nextPlayerChannel(player));
	}

	private static void fling(Activity player, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
		player.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, (fromY + toY) / 2, 0));
		player.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, toY, 0));
	}

	private static int nextPlayerChannel(Activity player) {
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(SelbeTorPlayer_View.class.getName(), next.getComponent().getClassName());
		return next.getIntExtra("channel_id", 0);
	}

	@Test
	public void theGuideShowsTheCurrentProgrammeItsTimesAndProgressAndTheLaterOnes() throws Exception {
		final SelbeTorPlayer_View player = play(2).get();
		waitFor("the programme guide", () -> text(player, R.id.epg_time_stop).matches("\\d\\d:\\d\\d"));

		// The server's programmes of the same window, shifted by the app's 60 s correction.
		long now = System.currentTimeMillis(), from = now / 1000 - 60;
		JSONObject parameters = new JSONObject().put("channel_id", 2).put("time_start", from).put("time_stop", from + 86400).put("limit", "50");
		SelbeTorPlayer_JAPI api = new SelbeTorPlayer_JAPI();
		api.apiURL = server.url();
		JSONArray epg = api.request("epg", new JSONObject().put("parameters", parameters)).getJSONArray("epg");
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		String later = "";
		boolean current = false;
		for (int i = 0; i < epg.length(); i++) {
			long start = (epg.getJSONObject(i).getLong("time_start") + 60) * 1000, stop = (epg.getJSONObject(i).getLong("time_stop") + 60) * 1000;
			String title = epg.getJSONObject(i).getString("title");
			if (start <= now && now < stop) {
				current = true;
				assertEquals(title, text(player, R.id.epg));
				assertEquals(hhmm.format(new Date(start)), text(player, R.id.epg_time_start));
				assertEquals(hhmm.format(new Date(stop)), text(player, R.id.epg_time_stop));
				int progress = (int) ((now - start) * 100 / (stop - start));
				assertEquals(progress, ((ProgressBar) player.findViewById(R.id.progressBar1)).getProgress(), 1);
			} else if (current) {
				later += "\n" + hhmm.format(new Date(start)) + " - " + hhmm.format(new Date(stop)) + " - " + title;
			}
		}
		assertTrue("no current programme in " + epg, current);
		assertTrue(later, later.length() > 0);
		assertEquals(later, text(player, R.id.epg_full));

		// A guide whose programmes have all ended shows no programme and is requested again.
		long hourAgo = now / 1000 - 3600;
		JSONObject ended = new JSONObject().put("epg", new JSONArray().put(new JSONObject().put("title", "Утренние новости")
				.put("time_start", hourAgo - 1800).put("time_stop", hourAgo)));
		player.resultCallback(new CityCommPlayer_JAPI_Response("epg", ended, null) {});
		waitFor("no programme", () -> text(player, R.id.epg).equals(player.getString(R.string.epg_no_content)));
		waitFor("the guide again", () -> text(player, R.id.epg_time_stop).matches("\\d\\d:\\d\\d"));
	}
}
