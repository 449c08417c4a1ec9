/*
 * Tests the code-claim menu item. A code the server does not know is refused with its message. A
 * code registered for packet 1 unlocks that packet's paid channel after the grid restarts, and
 * tapping the tile then opens channel 3. Signed out, the item only asks the user to sign in.
 */
package com.selbetor.tv;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;

public class CodeClaimTest extends FlowTestBase {
	private static final String PAID = "Кино Премьера";	// channel 3, in packet 1 «Кинозал»

	/**
	 * Opens the claim dialog from the menu, types the code and submits it.
	 */
	private void claim(ImageGridActivity a, String code) throws Exception {
		pick(a, R.id.item_code_claim);
		AlertDialog d = dialog(R.string.base_title_code_claim);
		type(d, R.id.codeEditText, code);
		press(d, BUTTON_POSITIVE);
	}

	@Test
	public void aRefusedCodeShowsWhyAndAnAcceptedOneUnlocksThePacketsChannel() throws Exception {
		logIn("demo", "demo123");
		ImageGridActivity a = grid(null);
		assertEquals(View.VISIBLE, tile(a, PAID).findViewById(R.id.locked).getVisibility());
		claim(a, "NOPE-0000");
		waitForToast("Код не найден или уже использован");

		// Registers the code on the test server for packet 1, so the same claim path is now
		// accepted.
		server.addCode("KINO-2024", 1);
		claim(a, "KINO-2024");
		ImageGridActivity b = regrid(a);
		assertEquals("Код принят: подключён пакет «Кинозал»", toast());
		View paid = tile(b, PAID);
		assertEquals(View.GONE, paid.findViewById(R.id.locked).getVisibility());
		// Once unlocked, a tap starts the channel instead of showing the locked message.
		tap(paid);
		Intent opened = Shadows.shadowOf(b).getNextStartedActivity();
		assertEquals(3, opened.getIntExtra("channel_id", 0));
	}

	@Test
	public void loggedOutTheMenuItemAsksToLogIn() throws Exception {
		ImageGridActivity a = grid(null);
		pick(a, R.id.item_code_claim);
		assertEquals(string(R.string.base_authorization_required), toast());
	}
}
