/*
 * Tests registration by address and by invite code, finding a lost password and changing a known
 * one, against the stub service. pickVia taps a select button, launches the
 * RegisterOprationsActivity it starts, and taps rows by name one level after another. It then
 * hands the picker's result back to the calling screen. submitScreen fills the submit form with
 * the verification code the stub issued. The tests check local field checks, which must show a
 * toast without sending a request, before the service's own refusals and the final success.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrerio.handler.SharedPreferenceHandler;
import com.ralrerio.model.Configs;

/** Registration by address and by invite code, find password and change password. */
public class RegisterTest extends AppTestBase {

	private static void assertToast(int id) {
		assertEquals(str(id), ShadowToast.getTextOfLatestToast());
	}

	/** Taps the picker row showing name, once the list has loaded it. */
	private static void pick(Activity picker, String name) {
		ListView list = (ListView) picker.findViewById(R.id.listview);
		// A one-element array lets the lambda store the found row for use after the wait.
		int[] pos = { -1 };
		// Rows come from the service asynchronously, so the search repeats until the name appears.
		waitUntil("row " + name, () -> (pos[0] = rowOf(list, name)) >= 0);
		// The click goes by position alone, with no view and id 0.
		list.performItemClick(null, pos[0], 0);
	}

	private static int rowOf(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		// Only rows between the header and footer views are searched; each is built with getView,
		// and -1 means the name is not shown yet.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.options_name)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	/** Opens the picker the click on id starts, runs the picks and hands its result back. */
	private static void pickVia(Activity screen, int id, String... names) {
		click(screen, id);
		Intent request = shadowOf(screen).getNextStartedActivity();
		assertEquals(RegisterOprationsActivity.class.getName(), className(request));
		Activity picker = launch(RegisterOprationsActivity.class, request);
		for (String name : names) {
			pick(picker, name);
		}
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Waits for the code request's loading dialog to close. */
	private static void waitForCode() {
		// The latest dialog is taken to be the loading dialog of the code request.
		waitUntil("the code answer", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private String requestCode(String phone) {
		// The stub keeps issued codes under phone plus "|code_reg" for registration and plus
		// "|code" for password reset.
		return stub.verifyCodes.get(phone + "|code_reg");
	}

	private static String wrong(String code) {
		// Gives a six-digit code that differs from the given one: "111111" when the code is
		// "000000", otherwise "000000".
		return "000000".equals(code) ? "111111" : "000000";
	}

	private RegisterSubmitActivity submitScreen(Intent intent, String phone) {
		RegisterSubmitActivity form = launch(RegisterSubmitActivity.class, intent);
		type(form, R.id.register_phone_num, phone);
		click(form, R.id.send_check_num_btn);
		waitForCode();
		type(form, R.id.register_nick_name, "新邻居");
		type(form, R.id.register_pwd, "abcdef");
		type(form, R.id.register_pwd_confirm, "abcdef");
		// The form is filled with the code the stub issued for this phone.
		type(form, R.id.register_verify_code, requestCode(phone));
		return form;
	}

	/** Submits, confirms the success dialog and checks that MainActivity opens. */
	private void submitAndExpectMain(RegisterSubmitActivity form) {
		click(form, R.id.register_submit);
		waitUntil("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "注册成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button must start MainActivity.
		assertEquals(MainActivity.class.getName(), className(nextStarted(form)));
	}

	private JsonObject link(String phone) {
		// First property link of the stored account.
		return stub.account(phone).getAsJsonArray("properties").get(0).getAsJsonObject();
	}

	@Test
	public void registerByAddressLogsInAndKeepsTheLogin() throws Exception {
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		click(login, R.id.login_register_btn);
		RegisterActivity register = launch(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
		assertEquals(str(R.string.register), text(register, R.id.title_register));

		pickVia(register, R.id.city_select, "上海市", "阳光花园", "1栋", "1单元", "101室");
		assertEquals("上海市", text(register, R.id.city_text));
		assertEquals("阳光花园", text(register, R.id.compounds_text));
		assertEquals("101室", text(register, R.id.room_text));
		// another room of the same estate through the room picker
		pickVia(register, R.id.room_select, "2栋", "1单元", "101室");
		assertEquals("阳光花园", text(register, R.id.compounds_text));

		click(register, R.id.next_step);
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals("1211", next.getStringExtra("propertyId"));
		RegisterSubmitActivity form = submitScreen(next, "13900000002");
		assertEquals(View.GONE, form.findViewById(R.id.invate_layout).getVisibility());
		assertEquals("业主", text(form, R.id.register_relation_type));
		// The relation starts as the first type; picking the second one is stored as relationType
		// 2.
		pickVia(form, R.id.user_type_select, "家属");
		assertEquals("家属", text(form, R.id.register_relation_type));
		// the code goes to the phone only, never into an answer; the service refuses a wrong one
		assertFalse(stub.dispatch("verifyCode/get", "{\"cellphone\":\"13900000002\",\"codeType\":\"code_reg\"}".getBytes("UTF-8"), null)
				.toString().contains(requestCode("13900000002")));
		String bad = wrong(requestCode("13900000002"));
		type(form, R.id.register_verify_code, bad);
		click(form, R.id.register_submit);
		// Waits until the service has received the wrong code exactly once and its refusal is
		// shown as a toast.
		waitUntil("the service's refusal", () -> calls("customer/register", "verifyCode", bad) == 1 && "验证码错误".equals(toast()));
		type(form, R.id.register_verify_code, requestCode("13900000002"));
		submitAndExpectMain(form);

		JsonObject account = stub.account("13900000002");
		assertEquals("新邻居", account.get("nickName").getAsString());
		assertEquals("1211", link("13900000002").get("propertyId").getAsString());
		assertEquals("2", link("13900000002").get("relationType").getAsString());
		assertTrue(SharedPreferenceHandler.getUserInfo(app()).contains("新邻居"));
		// kept as the login the next start logs in with
		assertArrayEquals(new String[] { "13900000002", account.get("password").getAsString() },
				SharedPreferenceHandler.getLoginParams(app()));
	}

	@Test
	public void inviteRegistrationBindsThePropertyOfTheCode() throws Exception {
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		click(login, R.id.login_register_code_btn);
		RegisterSubmitActivity form = submitScreen(shadowOf(login).getNextStartedActivity(), "13900000003");
		assertEquals(View.VISIBLE, form.findViewById(R.id.invate_layout).getVisibility());
		// Name and then invite code are required one at a time, each missing field giving its own
		// toast.
		click(form, R.id.register_submit);
		assertToast(R.string.register_input_name);
		type(form, R.id.register_name, "李四");
		click(form, R.id.register_submit);
		assertToast(R.string.register_input_invite_code);
		type(form, R.id.invite_code, "886321");
		submitAndExpectMain(form);

		assertEquals("1112", link("13900000003").get("propertyId").getAsString());
		assertEquals("李四", stub.account("13900000003").get("fullName").getAsString());
		// Using the invite code marks it as used in the stub's inviteCodes.
		assertEquals("1", stub.find("inviteCodes", "inviteCode", "886321").get("useStatus").getAsString());
	}

	@Test
	public void addressPickerNeedsCityBeforeEstateAndRoomBeforeNext() {
		RegisterActivity register = launch(RegisterActivity.class,
				new Intent(app(), RegisterActivity.class).putExtra("isInviteRegister", false));
		// Estate needs a city and room needs an estate first, and next step needs the whole
		// address; none of these starts a screen.
		click(register, R.id.compounds_select);
		assertToast(R.string.register_select_city);
		click(register, R.id.room_select);
		assertToast(R.string.register_select_compounds);
		click(register, R.id.next_step);
		assertToast(R.string.msg_no_finish_tips);
		assertNull(shadowOf(register).getNextStartedActivity());

		// an estate with no rooms below it is itself the home: picking it ends the pick
		stub.list("properties").add(JsonParser.parseString("{\"propertyId\":\"3000\",\"propertyName\":\"独栋小院\",\"cityId\":\"310100\",\"isEnd\":true}"));
		pickVia(register, R.id.city_select, "上海市", "独栋小院");
		assertEquals("上海市", text(register, R.id.city_text));
		assertEquals("独栋小院", text(register, R.id.compounds_text));
		click(register, R.id.next_step);
		assertEquals("3000", shadowOf(register).getNextStartedActivity().getStringExtra("propertyId"));
	}

	@Test
	public void registerFormChecksEachFieldAndShowsServiceErrors() {
		Intent intent = new Intent(app(), RegisterSubmitActivity.class).putExtra("propertyId", "1111");
		RegisterSubmitActivity form = launch(RegisterSubmitActivity.class, intent);
		// The agreement link opens a web view with the sign-up agreement URL.
		click(form, R.id.register_sign_up);
		Intent web = shadowOf(form).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), className(web));
		assertEquals(Configs.htmlUrl_SignUp_Agreement, web.getStringExtra("url"));

		click(form, R.id.send_check_num_btn);
		assertToast(R.string.register_phone_num_tips);
		click(form, R.id.register_submit);
		assertToast(R.string.msg_no_finish_tips);

		// a phone already registered: the code is issued, the service refuses the registration
		form = submitScreen(intent, PHONE);
		type(form, R.id.register_pwd_confirm, "abcdeg");
		click(form, R.id.register_submit);
		assertToast(R.string.update_pwd_pwd_not_same);
		type(form, R.id.register_pwd, "abc");
		type(form, R.id.register_pwd_confirm, "abc");
		click(form, R.id.register_submit);
		assertToast(R.string.register_pwd_tips);
		type(form, R.id.register_pwd, "abcdef");
		type(form, R.id.register_pwd_confirm, "abcdef");

		click(form, R.id.register_agree_tick);
		int before = stub.requests.size();
		// Clearing toasts lets the null check show that the submit gave no message.
		ShadowToast.reset();
		click(form, R.id.register_submit);
		assertNull(ShadowToast.getTextOfLatestToast());
		// With the agreement unticked, submit neither shows a toast nor sends a request.
		assertEquals(before, stub.requests.size());

		click(form, R.id.register_agree_tick);
		click(form, R.id.register_submit);
		// Once the agreement is ticked again, the service's error text is shown as a toast and no
		// screen opens.
		waitUntil("the service error", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	private UpdatePwdActivity findPwdScreen() {
		return launch(UpdatePwdActivity.class, new Intent(app(), UpdatePwdActivity.class).putExtra("type", 1));
	}

	private void fill(Activity a, String... values) {
		// Values fill item1 to item4 in order; fields past the given values keep their text.
		int[] ids = { R.id.item1_text, R.id.item2_text, R.id.item3_text, R.id.item4_text };
		for (int i = 0; i < values.length; i++) {
			type(a, ids[i], values[i]);
		}
	}

	private void loginWith(String password) {
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		type(login, R.id.login_phone_num, PHONE);
		type(login, R.id.login_user_pwd, password);
		click(login, R.id.login_btn);
		waitUntil("login to finish", login::isFinishing);
		assertEquals(MainActivity.class.getName(), className(nextStarted(login)));
	}

	private AlertDialog tipsDialog(int titleId) {
		waitUntil("the tips dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& str(titleId).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void findPasswordChecksFieldsThenNewPasswordLogsIn() {
		UpdatePwdActivity find = findPwdScreen();
		assertEquals(str(R.string.update_pwd_find_pwd), text(find, R.id.title_register));
		assertEquals(str(R.string.update_pwd_next_step), text(find, R.id.login_forget_pwd));
		click(find, R.id.send_check_num_btn);
		assertToast(R.string.register_phone_num_tips);
		// Each row fills the fields and expects one check's toast: empty, short phone, missing
		// code, missing password, short password, mismatched passwords.
		Object[][] checks = {
				{ new String[] { "", "", "", "" }, R.string.find_pwd_tips13 },
				{ new String[] { "1380000", "", "", "" }, R.string.find_pwd_tips14 },
				{ new String[] { PHONE, "", "", "" }, R.string.find_pwd_tips15 },
				{ new String[] { PHONE, "123", "", "" }, R.string.find_pwd_tips16 },
				{ new String[] { PHONE, "123", "abc", "abc" }, R.string.register_pwd_tips },
				{ new String[] { PHONE, "123", "abcdef", "abcdeg" }, R.string.find_pwd_tips17 } };
		for (Object[] check : checks) {
			fill(find, (String[]) check[0]);
			click(find, R.id.login_forget_pwd);
			assertToast((Integer) check[1]);
		}
		// None of the checks, nor the code button with no phone, may have sent any request.
		assertEquals(0, stub.requests.size());

		click(find, R.id.send_check_num_btn);
		waitForCode();
		String code = stub.verifyCodes.get(PHONE + "|code");
		fill(find, PHONE, wrong(code), "654321", "654321");
		click(find, R.id.login_forget_pwd);
		// Waits until the reset request has carried the wrong code exactly once and the refusal
		// toast is shown.
		waitUntil("the service's refusal", () -> calls("password/reset", "verifyCode", wrong(code)) == 1 && "验证码错误".equals(toast()));
		fill(find, PHONE, code, "654321", "654321");
		click(find, R.id.login_forget_pwd);
		// Confirming the success dialog closes the screen; the new password must then log in.
		tipsDialog(R.string.opration_success).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the screen to close", find::isFinishing);
		loginWith("654321");
	}

	@Test
	public void changePasswordChecksOldPasswordThenLogsOut() throws Exception {
		loginAsSeedUser();
		// Type 0 opens the screen for changing a known password, whereas type 1 opens find
		// password.
		UpdatePwdActivity change = launch(UpdatePwdActivity.class, new Intent(app(), UpdatePwdActivity.class).putExtra("type", 0));
		assertEquals(str(R.string.update_pwd), text(change, R.id.title));
		Object[][] checks = {
				{ new String[] { "", "", "" }, R.string.update_pwd_input_old_pwd },
				{ new String[] { PASSWORD, "", "" }, R.string.update_pwd_input_new_pwd },
				{ new String[] { PASSWORD, "abc", "abc" }, R.string.register_pwd_tips },
				{ new String[] { PASSWORD, "abcdef", "abcdeg" }, R.string.update_pwd_pwd_not_same } };
		// Every local check must finish before any request is sent, so the request count is
		// compared before and after.
		int before = stub.requests.size();
		for (Object[] check : checks) {
			fill(change, (String[]) check[0]);
			click(change, R.id.opration_btn);
			assertToast((Integer) check[1]);
		}
		assertEquals(before, stub.requests.size());

		fill(change, "wrong-old", "abcdef", "abcdef");
		click(change, R.id.opration_btn);
		// A wrong old password passes the local checks and is refused by the service.
		waitUntil("the service error", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));

		fill(change, PASSWORD, "abcdef", "abcdef");
		click(change, R.id.opration_btn);
		tipsDialog(R.string.update_pwd_tips12).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A successful change ends the session and reopens the login screen, where only the new
		// password is then used.
		assertEquals(LoginActivity.class.getName(), className(nextStarted(change)));
		loginWith("abcdef");
	}
}
