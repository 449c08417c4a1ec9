/*
 * Tests the feedback dialog. With the right captcha the text reaches the server and the thanks
 * toast is shown. With a wrong captcha the server's message is shown and no text is kept;
 * server.feedbacks() gives the texts it received.
 */
package com.selbetor.tv;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;

public class FeedbackTest extends FlowTestBase {
	private void sendFeedback(ImageGridActivity a, String text, boolean rightCaptcha) throws Exception {
		pick(a, R.id.item_feedback);
		AlertDialog d = dialog(R.string.base_title_feedback);
		type(d, R.id.feedbackEdit, text);
		// Appending "0" makes the answer wrong, whatever the captcha is.
		type(d, R.id.imageCodeEdit, rightCaptcha ? captcha() : captcha() + "0");
		press(d, BUTTON_POSITIVE);
	}

	@Test
	public void sendsTheTextWithTheCaptchaAndShowsTheThanks() throws Exception {
		logIn("demo", "demo123");
		ImageGridActivity a = grid(null);
		sendFeedback(a, "Добавьте канал о природе", true);
		waitForToast("Спасибо! Ваше сообщение отправлено.");
		assertEquals(Arrays.asList("Добавьте канал о природе"), server.feedbacks());
	}

	@Test
	public void wrongCaptchaShowsTheServersMessageAndNothingIsKept() throws Exception {
		logIn("demo", "demo123");
		ImageGridActivity a = grid(null);
		sendFeedback(a, "Добавьте канал о природе", false);
		waitForToast("Неверный код с картинки");
		assertTrue(server.feedbacks().isEmpty());
	}
}
