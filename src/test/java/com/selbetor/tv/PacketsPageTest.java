package com.selbetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PacketsPageTest extends ScreenTestBase {
	@Test
	public void listsPacketsWithBuyButtonsAndOpensTheirChannels() throws Exception {
		logIn("demo", "demo123");
		ImageGridActivity activity = showChannelGrid();
		ViewPager pager = activity.viewPager;
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(activity.getResources().getStringArray(R.array.page_titles)[4], pager.getAdapter().getPageTitle(4));

		shadowOf(activity).clickMenuItem(R.id.item_packets);
		assertEquals(4, pager.getCurrentItem());
		final LinearLayout main = (LinearLayout) activity.findViewById(R.id.main);
		waitFor("the packets", () -> main.getChildCount() == 2);
		ReflectionHelpers.<Packets_View>getField(activity, "packets").returnView();	// drawn again from the cached packets
		assertEquals(2, main.getChildCount());
		assertEquals("Спорт", text(main.getChildAt(1), R.id.title));
		View packet = main.getChildAt(0);
		assertEquals("Кинозал", text(packet, R.id.title));
		LinearLayout buy = (LinearLayout) packet.findViewById(R.id.buy_list);
		assertEquals("Месяц 199 руб. Год 1990 руб.", text(buy.getChildAt(0), R.id.buy_title) + " " + text(buy.getChildAt(0), R.id.buy_price)
				+ " " + text(buy.getChildAt(1), R.id.buy_title) + " " + text(buy.getChildAt(1), R.id.buy_price));
		buy.getChildAt(0).performClick();
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertTrue(site.getDataString().startsWith(server.url().replace("/api/", "/buy/1")));
		buy.getChildAt(1).performClick();
		assertEquals("Это пакет пока купить нельзя!", toast());

		final GridView grid = (GridView) packet.findViewById(R.id.gridview);
		waitFor("the packet's logos", () -> grid.getChildCount() == 2);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor("the channel list", () -> grid.getChildCount() == 2 && grid.getChildAt(0).findViewById(R.id.channelName) != null);
		assertEquals("Архив: Старое кино", text(grid.getChildAt(0), R.id.channelName));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(Channel_View.class.getName(), info.getComponent().getClassName());
		assertEquals(12, info.getIntExtra("channel_id", 0));
	}

	@Test
	public void aFailedFirstLoadIsSentAgainWhenThePageIsShownAgain() throws Exception {
		logIn("demo", "demo123");
		ActivityController<ImageGridActivity> grid = channelGrid();
		final int toasts = ShadowToast.shownToastCount();
		final ImageGridActivity turned = turnWhileRequestsFail(grid);
		final View page = ReflectionHelpers.<List<View>>getField(turned.viewPager.getAdapter(), "pages").get(4);
		waitFor("both failed loads", () -> ShadowToast.shownToastCount() == toasts + 2);

		prefs.edit().putString("apiURL", server.url()).commit();
		ReflectionHelpers.<Packets_View>getField(turned, "packets").returnView();
		waitFor("the packets", () -> ((LinearLayout) page.findViewById(R.id.main)).getChildCount() == 2);
	}

	@Test
	public void asksForAuthorizationWhenLoggedOut() throws Exception {
		ImageCategoryActivity activity = start(ImageCategoryActivity.class, null);
		waitFor("the pager", () -> activity.viewPager != null);
		assertEquals(5, activity.viewPager.getAdapter().getCount());
		shadowOf(activity).clickMenuItem(R.id.item_packets);
		View page = null;
		for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
			View child = activity.viewPager.getChildAt(i);
			if (child.findViewById(R.id.main) != null && child.findViewById(R.id.textauth) != null) page = child;
		}
		assertEquals(activity.getString(R.string.base_authorization_required), text(page, R.id.textauth));
	}
}
