package com.selbetor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/** What a user does on the channel grid: menu items, dialogs, tiles. */
public abstract class FlowTestBase extends ScreenTestBase {
	/** Opens the channel grid and waits for its pages and menu. */
	protected ImageGridActivity grid(Intent intent) throws Exception {
		final ImageGridActivity a = start(ImageGridActivity.class, intent);
		// The menu can be filled in after the pages, so both are awaited.
		waitFor("the channel pages", () -> a.viewPager != null && a.menu != null);
		return a;
	}

	/** Opens the grid that the activity restarted itself into. */
	protected ImageGridActivity regrid(Activity from) throws Exception {
		waitFor("the restart", from::isFinishing);
		// The restart's intent, carrying whatever the old screen put into it.
		return grid(shadowOf(from).getNextStartedActivity());
	}

	/** Picks an item of the activity's own options menu, as a tap on it does. */
	protected static void pick(BaseActivity a, int item) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, a.menu.findItem(item));
	}

	/** Waits until a dialog with this title is showing and returns it. */
	protected AlertDialog dialog(int title) throws Exception {
		final String text = string(title);
		// The title is matched as well, so an older dialog still showing is not taken for the
		// awaited one.
		waitFor("the dialog " + text, () -> latestDialog() != null && latestDialog().isShowing()
			&& text.equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
		return latestDialog();
	}

	protected static void type(AlertDialog d, int field, String text) {
		((EditText) d.findViewById(field)).setText(text);
	}

	protected static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
	}

	protected void logInThroughMenu(BaseActivity a, String user, String password) throws Exception {
		pick(a, R.id.item_login);
		AlertDialog login = dialog(R.string.base_title_authorization);
		type(login, R.id.userNameEditText, user);
		type(login, R.id.passwordEditText, password);
		press(login, AlertDialog.BUTTON_POSITIVE);
	}

	protected void waitForToast(final String text) throws Exception {
		waitFor("the toast " + text, () -> text.equals(toast()));
	}

	/** The answer to the captcha the server showed last. */
	protected String captcha() {
		return server.captchaAnswer(server.lastChallenge());
	}

	protected String key() {
		// Empty when no session is stored.
		return prefs.getString("sessionKey", "");
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The on-screen tile of the named channel, waiting for it to be laid out. */
	protected View tile(final ImageGridActivity a, final String name) throws Exception {
		final View[] found = new View[1];
		// The array carries the found tile out of the lambda.
		waitFor("the tile " + name, () -> (found[0] = tile(a.viewPager, name)) != null);
		return found[0];
	}

	private static View tile(View view, String name) {
		// Only grids on screen are searched, and only their laid-out children, so tiles out of
		// view are not found.
		if (view instanceof GridView && view.getGlobalVisibleRect(new Rect())) {
			GridView grid = (GridView) view;
			for (int i = 0; i < grid.getChildCount(); i++) {
				TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.channelName);
				if (label != null && name.contentEquals(label.getText())) return grid.getChildAt(i);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View t = tile(((ViewGroup) view).getChildAt(i), name);
				if (t != null) return t;
			}
		}
		return null;
	}

	protected static void longPress(View tile) {
		// The tile has to be a direct child of its grid.
		GridView grid = (GridView) tile.getParent();
		int position = grid.getPositionForView(tile);
		// Calls the grid's long-press listener directly with the tile's position and id; this
		// throws if none is set.
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile, position, grid.getItemIdAtPosition(position));
	}

	protected static void tap(View tile) {
		GridView grid = (GridView) tile.getParent();
		int position = grid.getPositionForView(tile);
		// Passes the tile and its id, as a real tap on it does.
		grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
	}
}
