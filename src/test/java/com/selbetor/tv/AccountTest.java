/*
 * Drives the account features of the channel grid through its options menu and dialogs against the
 * test server: signing in and out, registering and confirming with the mailed code, recovering
 * credentials, changing the password, deleting the account, and the refusals along the way. Each
 * test opens the grid with grid(null). Actions that restart the activity are followed with regrid,
 * which waits for the old instance to finish and opens the intent it started. The session is read
 * back as the stored "sessionKey" through key(), where an empty string means signed out.
 */
package com.selbetor.tv;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AccountTest extends FlowTestBase {
	/**
	 * The login item's title flips between logout and login, and the profile and feedback items
	 * are visible only while signed in, so these three checks tie the whole menu to the session
	 * state given by in.
	 */
	private static void assertLoggedInMenu(boolean in, Menu menu) {
		assertEquals(string(in ? R.string.menu_item_logout : R.string.menu_item_login), menu.findItem(R.id.item_login).getTitle().toString());
		assertEquals(in, menu.findItem(R.id.item_profile).isVisible());
		assertEquals(in, menu.findItem(R.id.item_feedback).isVisible());
	}

	@Test
	public void clearsADeadSessionAndStillLoadsTheChannelsButKeepsALiveOne() throws Exception {
		// A key the server will not accept, so the start-up session check has to fail.
		prefs.edit().putString("sessionKey", "dead").commit();
		// the check's reply is held until the menu is built, as on a device
		PausedExecutorService held = new PausedExecutorService();
		// Robolectric's paused AsyncTask shadow now queues background work on held instead of
		// running it, so the menu is built while the stale key still counts as signed in, which is
		// why the next assertion expects the signed-in menu.
		ShadowPausedAsyncTask.overrideExecutor(held);
		ImageGridActivity a = start(ImageGridActivity.class, null);
		assertLoggedInMenu(true, a.menu);
		// Later tasks run normally again; only the work already queued in held is released by
		// runAll.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		waitFor("the channel pages", () -> a.viewPager != null);
		// The refused check cleared the stored key, yet the pages still loaded, and the menu was
		// rebuilt as signed out.
		assertEquals("", key());
		assertEquals(5, a.viewPager.getAdapter().getCount());
		assertLoggedInMenu(false, a.menu);

		// Second half: starting the grid again with a key the server accepts must leave that key
		// untouched.
		logIn("demo", "demo123");
		String live = key();
		grid(null);
		assertEquals(live, key());
	}

	@Test
	public void logsInAndOutThroughTheMenu() throws Exception {
		ImageGridActivity a = grid(null);
		// A successful sign-in restarts the grid, so the next screen is taken from the finished
		// one.
		logInThroughMenu(a, "demo", "demo123");
		ImageGridActivity b = regrid(a);
		assertFalse(key().isEmpty());
		assertLoggedInMenu(true, b.menu);

		// While signed in, the login item opens the authorization-titled dialog as a sign-out
		// prompt, and its positive button signs out and restarts the grid.
		pick(b, R.id.item_login);
		press(dialog(R.string.base_title_authorization), BUTTON_POSITIVE);
		ImageGridActivity c = regrid(b);
		assertEquals("", key());
		assertEquals(string(R.string.base_deauthorization_success), toast());
		assertLoggedInMenu(false, c.menu);
	}

	@Test
	public void registersConfirmsWithTheMailedCodeAndTheNewUserLogsIn() throws Exception {
		ImageGridActivity a = grid(null);
		pick(a, R.id.item_login);
		// The neutral button of the sign-in dialog leads to the registration form.
		press(dialog(R.string.base_title_authorization), BUTTON_NEUTRAL);
		AlertDialog form = dialog(R.string.base_title_registration);
		type(form, R.id.loginEdit, "viewer");
		type(form, R.id.passwordEdit, "viewer1");
		type(form, R.id.confirmPasswordEdit, "viewer1");
		type(form, R.id.emailEdit, "viewer@example.org");
		// captcha() answers the challenge the server issued last, so it is typed only once this
		// form is showing.
		type(form, R.id.imageCodeEdit, captcha());
		((CheckBox) form.findViewById(R.id.registrationExplanation)).setChecked(true);
		press(form, BUTTON_POSITIVE);

		AlertDialog confirm = dialog(R.string.base_title_registration_confirm);
		// The address was just typed into the form, so the field stays hidden here; when an
		// unconfirmed user signs in (last test) the same dialog shows it.
		assertEquals(View.GONE, confirm.findViewById(R.id.emailEdit).getVisibility());
		// The code the server mailed to the new address; the confirmation dialog carries its own
		// captcha, answered afresh below.
		type(confirm, R.id.codeEdit, server.lastCode("viewer@example.org"));
		type(confirm, R.id.imageCodeEdit, captcha());
		press(confirm, BUTTON_POSITIVE);
		waitForToast("Регистрация подтверждена. Теперь можно войти.");

		logInThroughMenu(a, "viewer", "viewer1");
		regrid(a);
		assertFalse(key().isEmpty());
	}

	@Test
	public void mailsNewCredentialsForTheMailedCode() throws Exception {
		ImageGridActivity a = grid(null);
		pick(a, R.id.item_login);
		// "Forgot" is a view inside the sign-in dialog, not one of its buttons, so it is clicked
		// directly.
		dialog(R.string.base_title_authorization).findViewById(R.id.forgotBtn).performClick();
		AlertDialog request = dialog(R.string.base_title_operation_request);
		// Step one only requests the mail: email and captcha, with the code field hidden.
		assertEquals(View.GONE, request.findViewById(R.id.codeEdit).getVisibility());
		type(request, R.id.emailEdit, "demo@example.org");
		type(request, R.id.imageCodeEdit, captcha());
		press(request, BUTTON_POSITIVE);

		// Step two asks for the mailed code and adds a neutral button labelled to send the code
		// again.
		AlertDialog send = dialog(R.string.base_title_forgot_credentials);
		assertEquals(View.VISIBLE, send.findViewById(R.id.codeEdit).getVisibility());
		assertEquals(View.VISIBLE, send.getButton(BUTTON_NEUTRAL).getVisibility());
		assertEquals(string(R.string.answer_code_resend), send.getButton(BUTTON_NEUTRAL).getText().toString());
		type(send, R.id.emailEdit, "demo@example.org");
		type(send, R.id.imageCodeEdit, captcha());
		type(send, R.id.codeEdit, server.lastCode("demo@example.org"));
		press(send, BUTTON_POSITIVE);
		waitForToast("Логин и новый пароль отправлены на demo@example.org");

		// (?s) lets .* run across line breaks, so everything up to and including the "Новый
		// пароль: " label is dropped and only the new password is left.
		String password = server.lastMail("demo@example.org").replaceFirst("(?s).*Новый пароль: ", "");
		logInThroughMenu(a, "demo", password);
		regrid(a);
		assertFalse(key().isEmpty());
	}

	/**
	 * Fills the old, new and confirm password fields of the profile dialog and saves; the dialog
	 * is returned so callers can check whether it is still the latest one.
	 */
	private AlertDialog profile(ImageGridActivity a, String old, String password, String confirm) throws Exception {
		pick(a, R.id.item_profile);
		AlertDialog d = dialog(R.string.base_title_profile);
		type(d, R.id.oldPasswordEdit, old);
		type(d, R.id.newPasswordEdit, password);
		type(d, R.id.confirmPasswordEdit, confirm);
		press(d, BUTTON_POSITIVE);
		return d;
	}

	@Test
	public void changesThePasswordThenDeletesTheAccount() throws Exception {
		logIn("demo", "demo123");
		ImageGridActivity a = grid(null);
		profile(a, "demo123", "fresh456", "fresh456");
		waitForToast("Настройки сохранены");
		// Signing in with the new password is the proof that the change was stored.
		logIn("demo", "fresh456");

		pick(a, R.id.item_profile);
		// The profile dialog's neutral button opens the deletion dialog, which asks only for the
		// current password.
		press(dialog(R.string.base_title_profile), BUTTON_NEUTRAL);
		AlertDialog delete = dialog(R.string.base_title_profile_delete);
		type(delete, R.id.oldPasswordEdit, "fresh456");
		press(delete, BUTTON_POSITIVE);
		waitForToast("Учётная запись удалена");

		grid(null);
		assertEquals("the session went with the account", "", key());
	}

	private void assertRefusedUnsent(ImageGridActivity a, String old, String password, String confirm, int message) throws Exception {
		AlertDialog d = profile(a, old, password, confirm);
		waitForToast(string(message));
		// every request shows the loader's progress dialog, so none was sent while this one stays the latest
		assertSame(d, latestDialog());
	}

	@Test
	public void profileRefusesIncompleteChangesWithoutSending() throws Exception {
		logIn("demo", "demo123");
		ImageGridActivity a = grid(null);
		// Three refusals in turn: no old password, a confirmation that differs by one digit, and
		// empty new fields, meaning there is nothing to change.
		assertRefusedUnsent(a, "", "fresh456", "fresh456", R.string.base_profile_password_required);
		assertRefusedUnsent(a, "demo123", "fresh456", "fresh457", R.string.base_profile_password_mismatch);
		assertRefusedUnsent(a, "demo123", "", "", R.string.base_profile_nothing);
	}

	@Test
	public void wrongPasswordIsRefusedAndAnUnconfirmedUserIsAskedForTheCode() throws Exception {
		ImageGridActivity a = grid(null);
		// A wrong password shows the server's message, stores no key and does not restart the
		// grid.
		logInThroughMenu(a, "demo", "wrong");
		waitForToast("Неверное имя пользователя или пароль");
		assertEquals("", key());
		assertFalse(a.isFinishing());

		// This user exists but is not confirmed: signing in opens the confirmation dialog with the
		// email field shown, and a wrong code is refused without a session.
		logInThroughMenu(a, "newbie", "newbie123");
		AlertDialog confirm = dialog(R.string.base_title_registration_confirm);
		assertTrue(toast(), toast().startsWith("Регистрация не подтверждена"));
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.emailEdit).getVisibility());
		type(confirm, R.id.emailEdit, "newbie@example.org");
		type(confirm, R.id.codeEdit, "000000");
		type(confirm, R.id.imageCodeEdit, captcha());
		press(confirm, BUTTON_POSITIVE);
		waitForToast("Неверный код подтверждения");
		assertEquals("", key());
	}
}
