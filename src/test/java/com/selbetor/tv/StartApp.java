package com.selbetor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not a test: starts the API replacement, points the app at it,
 * starts StartupActivity, follows it to the screen it opens, prints that screen's visible texts
 * and writes a PNG of it (target/screen.png, or the path in -Dscreen=...).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land")
public class StartApp extends ScreenTestBase {
	@Test
	public void start() throws Exception {
		System.out.println("API replacement at " + server.url());
		Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Activity screen = startup;
		if (shadowOf(startup).peekNextStartedActivity() != null) {
			final Activity opened = follow(startup);
			waitFor("the first screen", () -> opened.isFinishing() || opened.findViewById(android.R.id.content) != null
					&& ((android.view.ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0) instanceof ViewPager);
			if (opened.isFinishing()) {
				((StartupActivity) startup).onActivityResult(1, Activity.RESULT_CANCELED, null);
			} else {
				screen = opened;
			}
		}
		long until = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < until) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : texts(root)) {
			System.out.println("  " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = System.getProperty("screen", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG of the screen: " + file);
	}
}
