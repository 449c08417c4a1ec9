package com.selbetor.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tvapi.ApiServer;

/**
 * Starts the API replacement on a free local port for each test and points the app at it, the
 * way the start command does; helpers wait for the app's requests while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestBase.NullTextToast.class)
public abstract class ScreenTestBase {
	/** Android makes a toast with a null text (the app's reused toasts start so); Robolectric's shadow does not. */
	@Implements(Toast.class)
	public static class NullTextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			return ShadowToast.makeText(context, text == null ? "" : text, duration);
		}
	}

	protected ApiServer server;
	protected SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CityCommPlayerTV", 0);
		prefs.edit().putString("apiURL", server.url()).commit();
	}

	@After
	public void stopServer() {
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
		server.stop();
	}

	/** Runs the main looper until the condition holds, while requests run on their threads. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the activity that another one started, as Android would. */
	protected Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) fail("nothing started from " + from.getClass().getSimpleName());
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	/** Opens the channel grid, whose tile adapters set up the image loader before any channel is opened. */
	protected ImageGridActivity showChannelGrid() throws Exception {
		return channelGrid().get();
	}

	/** Opens the channel grid as showChannelGrid does, keeping its controller for a test that turns it. */
	protected ActivityController<ImageGridActivity> channelGrid() throws Exception {
		final ActivityController<ImageGridActivity> grid = Robolectric.buildActivity(ImageGridActivity.class).setup();
		waitFor("the channel grid", () -> grid.get().viewPager != null);
		return grid;
	}

	/** Turns the grid while the server answers 404 (a path it does not serve), so the turned grid's own loads fail. */
	protected ImageGridActivity turnWhileRequestsFail(ActivityController<ImageGridActivity> grid) {
		prefs.edit().putString("apiURL", server.url().replace("/api/", "/")).commit();
		grid.recreate();	// the turned grid shows the kept channels and asks for its favorites and packets
		return grid.get();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Logs the seeded user in through the app's own API client and stores the session key. */
	protected void logIn(String username, String password) throws Exception {
		JSONObject params = new JSONObject().put("parameters", new JSONObject().put("username", username).put("password", password));
		SelbeTorPlayer_JAPI api = new SelbeTorPlayer_JAPI();
		api.apiURL = server.url();
		String key = api.request("authorize", params).getJSONObject("authorize").getString("session_key");
		prefs.edit().putString("sessionKey", key).commit();
	}

	/** The texts of the TextViews (buttons included) on screen under a view, in drawing order. */
	protected static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return result;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result;
	}
}
