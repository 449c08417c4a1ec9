/*
 * Tests the channel information screen, started straight from an intent that carries "channel_id"
 * while the channel grid is shown, along with how both this screen and the player deal with an id
 * the server does not know. The info screen shows the server's messages as toasts; the player
 * shows them in a dialog whose neutral button closes it.
 */
package com.selbetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The channel information screen, and how it and the player report a channel the server does not know. */
public class ChannelInfoTest extends ScreenTestBase {
	@Before
	public void openTheGrid() throws Exception {
		showChannelGrid();
	}

	/**
	 * Waits for either outcome: the screen closes, or its name field appears. This lets one helper
	 * serve both known ids and unknown ones.
	 */
	private Channel_View info(int channelId) throws Exception {
		final Channel_View info = start(Channel_View.class, new Intent().putExtra("channel_id", channelId));
		waitFor("channel " + channelId, () -> info.isFinishing() || info.findViewById(R.id.channelName) != null);
		return info;
	}

	@Test
	public void showsNameDescriptionAndTestWarningAndOpensTheChannelSite() throws Exception {
		Channel_View first = info(1);
		assertEquals("Первый городской", text(first, R.id.channelName));
		assertEquals("Городские новости, сериалы и ток-шоу круглые сутки.", text(first, R.id.descriptionTextView));
		assertEquals(View.GONE, first.findViewById(R.id.warningTextView).getVisibility());
		// The site button fires ACTION_VIEW with the channel's page, read back from Robolectric's
		// record of the next started activity.
		first.findViewById(R.id.toSiteBtn).performClick();
		Intent site = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://example.org/tv/pervyj-gorodskoj", site.getDataString());

		// Channel 2 has no description, so the built-in fallback text is shown.
		assertEquals(first.getString(R.string.channel_no_description), text(info(2), R.id.descriptionTextView));
		assertEquals(View.VISIBLE, info(5).findViewById(R.id.warningTextView).getVisibility());	// the test broadcast
	}

	@Test
	public void anUnknownChannelIsReportedAndClosesInfoAndPlayer() throws Exception {
		Channel_View info = info(999);
		assertTrue(info.isFinishing());
		assertEquals("Канал не найден", toast());

		// The player is built through a controller so it can be destroyed at the end. Its error
		// arrives as a dialog, and the dialog's neutral button finishes the player.
		ActivityController<SelbeTorPlayer_View> controller = Robolectric.buildActivity(SelbeTorPlayer_View.class,
				new Intent().putExtra("channel_id", 999)).setup();
		SelbeTorPlayer_View player = controller.get();
		waitFor("the player's error dialog", () -> latestDialog() != null && latestDialog().isShowing()
				&& "Канал не найден".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("the player to close", player::isFinishing);
		controller.destroy();
	}
}
