/*
 * Tests favorites on the channel grid. A long press on a type page adds a channel, and a long
 * press on the favorites page (pager item 0) removes it. A second long press made before the first
 * reply arrives is refused and leaves the favorites as they were. A failed first load is sent
 * again once the page is shown again. Signed out, the page asks the user to sign in. tile() waits
 * until the named tile is laid out and visible, so finding it is itself the check.
 */
package com.selbetor.tv;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class FavoritesTest extends FlowTestBase {
	/**
	 * Polls the texts under the pager until one of them equals the given string.
	 */
	private void waitForFavoritesText(final ImageGridActivity a, final int text) throws Exception {
		waitFor("the favorites page to say " + string(text), () -> texts(a.viewPager).contains(string(text)));
	}

	@Test
	public void aLongPressAddsAChannelAndALongPressOnTheFavoritesPageRemovesIt() throws Exception {
		logIn("demo", "demo123");
		ImageGridActivity a = grid(null);
		longPress(tile(a, "Новости 24"));
		waitForToast("Канал «Новости 24» добавлен в избранное");

		a.viewPager.setCurrentItem(0, false);
		longPress(tile(a, "Новости 24"));
		waitForToast("Канал «Новости 24» удалён из избранного");
		// Removing the only favorite brings back the hint on an empty page.
		waitForFavoritesText(a, R.string.favorites_hint);
	}

	@Test
	public void aRepeatedLongPressKeepsTheFavorites() throws Exception {
		logIn("demo", "demo123");
		ImageGridActivity a = grid(null);
		longPress(tile(a, "Новости 24"));
		waitForToast("Канал «Новости 24» добавлен в избранное");
		View kids = tile(a, "Детский мир");
		longPress(kids);
		longPress(kids);	// before the first reply: the server refuses this one
		waitForToast("Канал уже в избранном");

		a.viewPager.setCurrentItem(0, false);
		// Both tiles have to show up on the favorites page, so the refused duplicate removed
		// nothing.
		tile(a, "Новости 24");
		tile(a, "Детский мир");
	}

	@Test
	public void aFailedFirstLoadIsSentAgainWhenThePageIsShownAgain() throws Exception {
		logIn("demo", "demo123");
		ActivityController<ImageGridActivity> grid = channelGrid();
		longPress(tile(grid.get(), "Новости 24"));
		waitForToast("Канал «Новости 24» добавлен в избранное");
		ImageGridActivity turned = turnWhileRequestsFail(grid);
		waitForToast("API HTTP Error (Code 1): Not Found");

		// With the real URL restored, returnView is called on the screen's favorites object, read
		// by reflection, and the page is shown; the tile appearing proves the load was sent again.
		prefs.edit().putString("apiURL", server.url()).commit();
		ReflectionHelpers.<Favorites_View>getField(turned, "favorites").returnView();
		turned.viewPager.setCurrentItem(0, false);
		tile(turned, "Новости 24");
	}

	@Test
	public void loggedOutTheFavoritesPageAsksToLogIn() throws Exception {
		ImageGridActivity a = grid(null);
		a.viewPager.setCurrentItem(0, false);
		waitForFavoritesText(a, R.string.base_authorization_required);
	}
}
