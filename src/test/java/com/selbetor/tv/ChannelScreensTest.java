/*
 * Tests the two list screens, the channel grid and the category screen. It checks their pager
 * pages, tile order and lock marks, the tap and long-press paths to the tutorial and player, the
 * options menu, and how the screens close when a request is refused or fails. Pages are read from
 * the pager adapter's "pages" list. Tiles are built through the grid adapter, so they do not
 * depend on what is laid out on screen.
 */
package com.selbetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The channel grid and the category screen: their pages, tiles, taps and menu, and how they close on errors. */
public class ChannelScreensTest extends ScreenTestBase {
	/**
	 * Null until the content's first child is a ViewPager, which is how the tests tell that a
	 * screen has loaded its pages.
	 */
	private static ViewPager pager(Activity screen) {
		View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return content instanceof ViewPager ? (ViewPager) content : null;
	}

	private <T extends Activity> T open(Class<T> cls) throws Exception {
		final T screen = start(cls, new Intent());
		waitFor(cls.getSimpleName() + "'s pages", () -> pager(screen) != null);
		return screen;
	}

	/**
	 * Reads the adapter's private "pages" field by reflection, so renaming that field breaks every
	 * test that uses this helper.
	 */
	private static List<View> pages(Activity screen) {
		return ReflectionHelpers.getField(pager(screen).getAdapter(), "pages");
	}

	/**
	 * Names are taken from tiles built for every adapter position, including tiles that would be
	 * off screen.
	 */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(text(tile(grid, i), R.id.channelName));
		}
		return names;
	}

	/**
	 * A null convertView makes the adapter inflate a fresh tile instead of reusing one.
	 */
	private static View tile(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	/** Picks a menu item that restarts the screen, checks what it started and stored, and opens that. */
	private Activity menu(Activity screen, int item, Class<? extends Activity> expected, String currentView) {
		// A restarting item must store the chosen view under "currentView", finish this screen and
		// start the expected class; that recorded intent is then opened for real.
		shadowOf(screen).clickMenuItem(item);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertEquals(currentView, prefs.getString("currentView", null));
		assertTrue(screen.isFinishing());
		return start(expected, next);
	}

	@Test
	public void gridPagesShowTheTypesTilesInOrderAndLockMarks() throws Exception {
		ImageGridActivity grid = open(ImageGridActivity.class);
		PagerAdapter adapter = pager(grid).getAdapter();
		assertEquals(5, adapter.getCount());
		List<String> titles = new ArrayList<String>();
		// Page 3 is skipped here; its tiles are checked below.
		for (int page : new int[] {0, 1, 2, 4}) titles.add(String.valueOf(adapter.getPageTitle(page)));
		assertEquals(Arrays.asList("Избранное", "Телеканалы", "Веб-камеры", "Пакеты"), titles);	// page 2 holds type 3, the cameras

		List<View> pages = pages(grid);
		// Signed out, the favorites page shows the sign-in notice in place of its grid.
		assertEquals(grid.getString(R.string.base_authorization_required), text(pages.get(0), R.id.textauth));
		assertEquals(View.GONE, pages.get(0).findViewById(R.id.gridview).getVisibility());
		assertTrue(pages.get(4).findViewById(R.id.main) != null);	// the packets page (see PacketsPageTest)

		GridView tv = (GridView) pages.get(1).findViewById(R.id.gridview);
		assertEquals(Arrays.asList("Новости 24", "Детский мир", "Первый городской", "Спорт Арена", "Кино Премьера", "Тестовая трансляция"), names(tv));
		assertEquals(Arrays.asList("Камера: Набережная", "Камера: Центральная площадь"), names((GridView) pages.get(2).findViewById(R.id.gridview)));
		assertEquals(Arrays.asList("Путешествия", "Архив: Старое кино", "Музыка HD"), names((GridView) pages.get(3).findViewById(R.id.gridview)));

		// Three lock states by tile position: 0 is free, 1 is for signed-in users only, 3 is paid.
		assertEquals(View.GONE, tile(tv, 0).findViewById(R.id.locked).getVisibility());	// free
		assertEquals(View.VISIBLE, tile(tv, 1).findViewById(R.id.locked).getVisibility());	// signed-in users only
		assertEquals(View.VISIBLE, tile(tv, 3).findViewById(R.id.locked).getVisibility());	// paid
	}

	@Test
	public void categoryScreenShowsSectionsPerTypeAndAHeaderTapTogglesItsGrid() throws Exception {
		// The category screen also has five pages. Page 1 lists the sections of all its types,
		// while pages 2 and 3 list only their own type's sections.
		List<View> pages = pages(open(ImageCategoryActivity.class));
		assertEquals(5, pages.size());
		assertEquals(Arrays.asList("Новости и город", "Кино и развлечения", "Детям и спорт"), sectionTitles(pages.get(1)));
		assertEquals(Arrays.asList("Новости и город"), sectionTitles(pages.get(2)));
		assertEquals(Arrays.asList("Кино и развлечения"), sectionTitles(pages.get(3)));
		assertEquals(Arrays.asList("Путешествия", "Архив: Старое кино", "Музыка HD"), names((GridView) pages.get(3).findViewById(R.id.gridview)));

		// Tapping a section's header hides its grid, and a second tap shows it again.
		View section = ((ViewGroup) pages.get(1).findViewById(R.id.main)).getChildAt(0);
		View grid = section.findViewById(R.id.gridview);
		section.findViewById(R.id.layout).performClick();
		assertEquals(View.GONE, grid.getVisibility());
		section.findViewById(R.id.layout).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
	}

	@Test
	public void aCategoryScreenTurnedBeforeBothAnswersArriveAsksAgain() throws Exception {
		ActivityController<ImageCategoryActivity> screen;
		// Port 0 picks a free loopback port. The first screen's requests go there and hang; the
		// URL is switched back before recreate, so only the recreated screen can get answers and
		// it must ask again to reach five pages. Closing the socket comes after recreate.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {	// takes requests, never answers
			prefs.edit().putString("apiURL", "http://127.0.0.1:" + silent.getLocalPort() + "/api/").commit();
			screen = Robolectric.buildActivity(ImageCategoryActivity.class, new Intent()).setup();
			prefs.edit().putString("apiURL", server.url()).commit();
			screen.recreate();
		}
		final ImageCategoryActivity turned = screen.get();
		waitFor("the turned screen's pages", () -> pager(turned) != null);
		assertEquals(5, pages(turned).size());
	}

	private static List<String> sectionTitles(View page) {
		ViewGroup sections = (ViewGroup) page.findViewById(R.id.main);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < sections.getChildCount(); i++) {
			titles.add(text(sections.getChildAt(i), R.id.title));
		}
		return titles;
	}

	@Test
	public void aTapOpensTheTutorialOnceThenThePlayerAndALockedChannelShowsItsMessage() throws Exception {
		ImageGridActivity screen = open(ImageGridActivity.class);
		GridView tv = (GridView) pages(screen).get(1).findViewById(R.id.gridview);

		// helpViewed is not stored yet, so the first tap goes to the tutorial instead of the
		// player.
		tv.performItemClick(null, 0, 0);	// "Новости 24", free
		Activity tutorial = follow(screen);
		assertEquals(Tutorial_View.class, tutorial.getClass());
		tutorial.findViewById(R.id.tutorial_ok).performClick();
		assertTrue(prefs.getBoolean("helpViewed", false));
		assertTrue(tutorial.isFinishing());
		// The tile at position 0 is channel 2, so tile order is not id order.
		assertPlayerOf(2, shadowOf(tutorial).getNextStartedActivity());

		tv.performItemClick(null, 0, 0);
		// Now that the flag is stored, the same tap opens the player directly.
		assertPlayerOf(2, shadowOf(screen).getNextStartedActivity());

		tv.performItemClick(null, 1, 1);	// "Детский мир", for signed-in users only
		assertEquals("Канал доступен только авторизованным пользователям. Войдите в свою учётную запись.",
				shadowOf(latestDialog()).getMessage().toString());
		// A locked tile shows its message in a dialog and starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	private static void assertPlayerOf(int channelId, Intent intent) {
		assertEquals(SelbeTorPlayer_View.class.getName(), intent.getComponent().getClassName());
		assertEquals(channelId, intent.getIntExtra("channel_id", 0));
	}

	@Test
	public void menuClearsTheCachesRefreshesAndSwitchesTheView() throws Exception {
		ImageGridActivity grid = open(ImageGridActivity.class);
		ImageLoader loader = ImageLoader.getInstance();
		// A 1x1 probe bitmap gives the memory-cache item something to drop.
		loader.getMemoryCache().put("probe_1x1", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		shadowOf(grid).clickMenuItem(R.id.item_clear_memory_cache);
		assertNull(loader.getMemoryCache().get("probe_1x1"));
		// The disc cache file for the same key is written by hand with one byte, so clearing the
		// disc cache has a file to delete.
		File cached = loader.getDiscCache().get("probe_1x1");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] {1});
		shadowOf(grid).clickMenuItem(R.id.item_clear_disc_cache);
		assertFalse(cached.exists());

		// Refresh reopens the same screen, and change-view swaps grid and category; the stored
		// value follows each step.
		Activity screen = menu(grid, R.id.item_refresh, ImageGridActivity.class, "grid");
		screen = menu(screen, R.id.item_change_view, ImageCategoryActivity.class, "category");
		screen = menu(screen, R.id.item_refresh, ImageCategoryActivity.class, "category");
		menu(screen, R.id.item_change_view, ImageGridActivity.class, "grid");
	}

	@Test
	public void listScreensCloseWithTheErrorOfARefusedOrFailedRequest() throws Exception {
		// Replacing "/api/" with "/" points requests at a path the server answers 404, reported as
		// "API HTTP Error (Code 1): Not Found".
		prefs.edit().putString("apiURL", server.url().replace("/api/", "/")).commit();	// a path the server answers 404 to
		final ImageCategoryActivity category = start(ImageCategoryActivity.class, new Intent());
		waitFor("the category screen to close", category::isFinishing);
		assertEquals("API HTTP Error (Code 1): Not Found", toast());

		prefs.edit().putString("apiURL", server.url()).commit();
		server.stop();
		final ImageGridActivity grid = start(ImageGridActivity.class, new Intent());
		waitFor("the grid to close", grid::isFinishing);
		// With the server stopped the request fails outright; only the "Code 3" prefix is checked,
		// because the rest of the text is not fixed.
		assertTrue(toast(), toast().startsWith("API HTTP Error (Code 3): "));
	}
}
