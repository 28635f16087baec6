/*
 * Launches StartupActivity as the launcher does and follows where it leads: the guide on a first
 * start, version dialogs driven by the stub's version state, a retry dialog when the service is
 * down, and the main screen through the saved login. The login screen tests cover the empty-field
 * check, the service's error toast and the three links. The last test clears the stub's tokens and
 * checks that a forced logout clears the stored user data and returns to login.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrerio.handler.SharedPreferenceHandler;
import com.ralrerio.model.DataLoader;

/** Start-up, guide, login and the forced re-login, against the service stand-in. */
public class StartupLoginTest extends AppTestBase {

	private StartupActivity startFromLauncher() {
		// ACTION_MAIN with the launcher category mirrors a start from the home screen.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), StartupActivity.class);
		return launch(StartupActivity.class, intent);
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void firstStartShowsGuideWhoseLastPageOpensLogin() throws Exception {
		Intent next = nextStarted(startFromLauncher());
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = launch(GuideActivity.class, next);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The page count comes from the guide_img array, so last is its length minus one.
		int last = guide.getResources().obtainTypedArray(R.array.guide_img).length() - 1;
		assertEquals(last + 1, pager.getAdapter().getCount());
		pager.setCurrentItem(last);
		waitUntil("the last page", () -> pager.getChildCount() > 0);
		// The pager may lay out neighbouring pages as well, so every child is clicked to be sure
		// the last page's click fires.
		for (int i = 0; i < pager.getChildCount(); i++) {
			pager.getChildAt(i).performClick();
		}
		assertEquals(LoginActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
		// The stored guide flag of 1 is what lets a later start skip the guide, as the main-screen
		// start below relies on.
		assertEquals(Integer.valueOf(1), SharedPreferenceHandler.getGuideMsg(guide));
	}

	@Test
	public void newerVersionOffersUpdateAndHigherMinimumForcesIt() throws Exception {
		JsonObject version = stub.state.getAsJsonObject("version");
		// A higher versionCode alone offers an optional update whose negative button cancels.
		version.addProperty("versionCode", 5);
		version.addProperty("versionName", "2.0");
		startFromLauncher();
		AlertDialog optional = waitForDialog();
		assertEquals(app().getString(R.string.version_check_new, "2.0"), String.valueOf(shadowOf(optional).getTitle()));
		assertNotNull(optional.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(app().getString(R.string.version_cancel),
				optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// The reset clears the earlier dialog, so waitForDialog returns the one from the second
		// start.
		ShadowAlertDialog.reset();
		// Raising minVersion makes the update forced: the negative button now exits.
		version.addProperty("minVersion", 3);
		startFromLauncher();
		AlertDialog forced = waitForDialog();
		assertEquals(app().getString(R.string.version_exit),
				forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void noServiceShowsConnectionFailureWithRetry() {
		// With the stub stopped, start-up shows the connection-failure message with a retry
		// button.
		stub.stop();
		startFromLauncher();
		AlertDialog dialog = waitForDialog();
		assertEquals(app().getString(R.string.server_connection_fail), message(dialog));
		assertEquals(app().getString(R.string.retry),
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void loginOpensMainAndNextStartLogsInByItself() throws Exception {
		LoginActivity login = loginAsSeedUser();
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		String[] saved = SharedPreferenceHandler.getLoginParams(app());
		// The login saves the phone number as the first login parameter.
		assertEquals(PHONE, saved[0]);

		// The guide is marked seen so the start goes straight on, and the startup logs in again
		// with the saved parameters: exactly one more login request.
		SharedPreferenceHandler.saveGuideMsg(app());
		int loginsBefore = calls("customer/login", null, null);
		Intent next = nextStarted(startFromLauncher());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(loginsBefore + 1, calls("customer/login", null, null));
	}

	@Test
	public void loginChecksEmptyFieldsAndShowsServiceError() {
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		assertEquals(app().getString(R.string.login), ((TextView) login.findViewById(R.id.title_register)).getText().toString());
		type(login, R.id.login_phone_num, PHONE);
		// With only the phone typed, a toast asks for the missing field and no login request is
		// sent.
		click(login, R.id.login_btn);
		assertEquals(app().getString(R.string.msg_no_finish_tips), ShadowToast.getTextOfLatestToast());
		assertEquals(0, calls("customer/login", null, null));

		type(login, R.id.login_user_pwd, "wrong-password");
		click(login, R.id.login_btn);
		// A wrong password yields the service's error toast; the button is enabled again and
		// nothing is started.
		waitUntil("the error toast", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginLinksOpenRegistrationInviteAndFindPassword() {
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		click(login, R.id.login_register_btn);
		Intent register = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(false, register.getBooleanExtra("isInviteRegister", true));
		click(login, R.id.login_register_code_btn);
		Intent invite = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterSubmitActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals(true, invite.getBooleanExtra("isInviteRegister", false));
		click(login, R.id.login_forget_pwd);
		Intent find = shadowOf(login).getNextStartedActivity();
		assertEquals(UpdatePwdActivity.class.getName(), find.getComponent().getClassName());
		assertEquals(1, find.getIntExtra("type", 0));
	}

	@Test
	public void expiredTokenLogsOutToLoginScreen() throws Exception {
		loginAsSeedUser();
		assertNotNull(SharedPreferenceHandler.getUserInfo(app()));
		// Clearing the stub's tokens invalidates the session, so the next DataLoader request
		// forces a logout.
		stub.tokens.clear();
		DataLoader.getInstance().stratPlatformLoggingAdd(true, null);
		// peekNextStartedActivity leaves the queue untouched while polling, unlike
		// getNextStartedActivity.
		waitUntil("the forced logout", () -> shadowOf(app()).peekNextStartedActivity() != null
				&& LoginActivity.class.getName().equals(
						shadowOf(app()).peekNextStartedActivity().getComponent().getClassName()));
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertNull(SharedPreferenceHandler.getUserInfo(app()));
		assertNull(SharedPreferenceHandler.getLoginParams(app()));
	}
}
