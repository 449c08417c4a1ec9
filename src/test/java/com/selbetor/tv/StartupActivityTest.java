package com.selbetor.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupActivityTest extends ScreenTestBase {
	@Test
	public void opensTheStoredViewAndShowsRetryWhenItCloses() throws Exception {
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Intent grid = shadowOf(startup).getNextStartedActivity();
		assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());

		server.stop();
		final Activity screen = start(ImageGridActivity.class, grid);
		waitFor("the grid to close on the failed request", () -> screen.isFinishing());
		shadowOf(startup).receiveResult(grid, Activity.RESULT_CANCELED, null);
		assertEquals(startup.getString(R.string.startup_failed), ((TextView) startup.findViewById(R.id.text)).getText().toString());

		prefs.edit().putString("currentView", "category").commit();
		((Button) startup.findViewById(R.id.btn_retry)).performClick();
		assertEquals(ImageCategoryActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
	}
}
