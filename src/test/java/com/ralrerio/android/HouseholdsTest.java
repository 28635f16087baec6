/*
 * Tests property management (listing, adding by drill-down, switching, removing) and household
 * management (residents, verification requests, invite codes) against the ServiceStub service.
 * Screens started for a result are driven by hand: follow checks and launches the next started
 * intent, and returnResult waits for that screen to finish and passes its result code, intent and
 * the test's request code to the host's onActivityResult. The dialog and toast helpers reset
 * Robolectric's latest-dialog and latest-toast shadows after reading, so each wait sees only what
 * the next step shows. Assertions check both the screens and the stub's stored accounts, property
 * links, requests and invite codes.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrerio.handler.DefineHandler;
import com.ralrerio.handler.SharedPreferenceHandler;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.PropertyAddType;

/** My properties (list, add, switch, remove) and households (residents, requests, invite codes). */
public class HouseholdsTest extends AppTestBase {

	// ------------------------------------------------------------------ helpers

	/** Logs in through the login screen (after a logout, as the app has no cached properties). */
	private void loginAs(String phone, String password) {
		// Logging out first clears the previous session so this login loads the new account's
		// properties; the wait ends when the login screen finishes itself.
		DataLoader.getInstance().logoutCustom();
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		type(login, R.id.login_phone_num, phone);
		type(login, R.id.login_user_pwd, password);
		click(login, R.id.login_btn);
		waitUntil("login of " + phone, login::isFinishing);
	}

	private static void press(int button) {
		// After the click the latest-dialog shadow is reset, so a following waitForDialog returns
		// a new dialog rather than this one.
		AlertDialog d = waitForDialog();
		d.getButton(button).performClick();
		ShadowAlertDialog.reset();
		// The idle wait's condition is already true; here and in the tests it serves as a settling
		// step after an action.
		waitUntil("idle", () -> true);
	}

	private static String waitToast() {
		waitUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		// The text is read before reset so the next waitToast waits for a new toast instead of
		// returning this one.
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** The row texts of a list (user_name, or property_desc for header rows). */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter(list).getCount(); i++) {
			View v = row(list, i);
			// Resident rows carry user_name; a row without it is a property header, so a residents
			// tab lists the property address and then each resident's name.
			out.add(v.findViewById(R.id.user_name) != null ? text(v, R.id.user_name) : text(v, R.id.property_desc));
		}
		return out;
	}

	private static PullToRefreshListView tab(HouseholdsActivity a, int i) {
		// All tab lists are children of content_layout at once, child i being tab i, so a tab can
		// be read without selecting it.
		return (PullToRefreshListView) ((FrameLayout) a.findViewById(R.id.content_layout)).getChildAt(i);
	}

	private JsonObject link(String customerId, String propertyId) {
		// Returns the account's link to the property, or null when none exists, which tests use to
		// check removals.
		JsonObject account = stub.accountById(customerId);
		for (com.google.gson.JsonElement e : account.getAsJsonArray("properties")) {
			if (propertyId.equals(e.getAsJsonObject().get("propertyId").getAsString())) return e.getAsJsonObject();
		}
		return null;
	}

	private HouseholdsActivity households(int tab) {
		HouseholdsActivity a = launch(HouseholdsActivity.class,
				new Intent(app(), HouseholdsActivity.class).putExtra("tab", tab));
		return a;
	}

	/** Starts the screen the activity started for a result and returns it. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Fails if the started intent targets another class, then launches it as that screen.
		Intent next = nextStarted(from);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return launch(type, next);
	}

	/** Hands the finished screen's result back as Android does. */
	private static void returnResult(HouseholdsActivity to, Activity from, int requestCode) {
		waitUntil("the screen to finish", from::isFinishing);
		to.onActivityResult(requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	// ------------------------------------------------------------------ my properties

	@Test
	public void addPropertyDrillsDownToARoomAndClosesAllLevels() throws Exception {
		loginAsSeedUser();
		HousePropertyActivity mine = launch(HousePropertyActivity.class, new Intent(app(), HousePropertyActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.houseproperty_listview);
		// The seed user starts with two properties.
		assertEquals(2, list.getAdapter().getCount());
		click(mine, R.id.navbar_top_textview_rightadd);

		Activity level = follow(mine, HousePropertyAddActivity.class);
		assertEquals(PropertyAddType.AddType_City, level.getIntent().getSerializableExtra("addType"));
		List<Activity> levels = new ArrayList<Activity>();
		// Each level waits for its rows, finds the row with the wanted name and clicks it; levels
		// before the room show a forward arrow and start the next level titled with the chosen
		// name.
		for (String name : new String[] { "上海市", "阳光花园", "1栋", "1单元", "102室" }) {
			final Activity current = level;
			PullToRefreshListView rows = (PullToRefreshListView) current.findViewById(R.id.puulto_listview);
			waitUntil("rows of " + ((TextView) current.findViewById(R.id.title)).getText(), () -> adapter(rows).getCount() > 0);
			int pos = -1;
			for (int i = 0; i < adapter(rows).getCount(); i++) {
				if (name.equals(text(row(rows, i), R.id.text))) pos = i;
			}
			assertTrue(name, pos >= 0);
			levels.add(current);
			// The item position adds 1 for the list header while the id is the data index.
			rows.performItemClick(row(rows, pos), pos + 1, pos);
			if (!name.equals("102室")) {
				assertEquals(View.VISIBLE, row(rows, pos).findViewById(R.id.right_ico).getVisibility());
				level = follow(current, HousePropertyAddActivity.class);
				assertEquals(name, ((TextView) level.findViewById(R.id.title)).getText().toString());
			}
		}
		// At the room level no arrow shows, and the click adds the room and shows the success
		// dialog, whose confirm finishes every level opened.
		assertEquals(View.GONE, row((ListView) level.findViewById(R.id.puulto_listview), 1).findViewById(R.id.right_ico).getVisibility());
		assertEquals(app().getString(R.string.property_add_success), String.valueOf(shadowOf(waitForDialog()).getMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		for (Activity a : levels) {
			assertTrue(a.isFinishing());
		}
		assertTrue(link("10001", "1112") != null);
		// the list shows the new property on top; the current one stays current
		mine = launch(HousePropertyActivity.class, new Intent(app(), HousePropertyActivity.class));
		list = (ListView) mine.findViewById(R.id.houseproperty_listview);
		assertEquals(3, list.getAdapter().getCount());
		View top = row(list, 0);
		assertEquals("阳光花园1栋1单元102室", text(top, R.id.houseproperty_name));
		assertEquals(View.GONE, top.findViewById(R.id.houseproperty_current).getVisibility());
		// The new room 1112 is listed first but not marked current; 1111 remains the current
		// property.
		assertEquals("1111", DataLoader.getInstance().getPropertyKey("propertyId"));
	}

	@Test
	public void ownerSwitchesToAnotherPropertyAndRemovesTheOldOne() throws Exception {
		// The seed user is made owner (relationType 1) of 2111 before login so that property can
		// be switched to.
		link("10001", "2111").addProperty("relationType", "1");
		loginAsSeedUser();
		final List<Integer> events = new ArrayList<Integer>();
		// Events posted by EventManager are collected; the test waits for message 3 after each
		// confirmed change.
		EventManager.getInstance().setHandlerListenner(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				events.add(msg.what);
			}
		});
		HousePropertyActivity mine = launch(HousePropertyActivity.class, new Intent(app(), HousePropertyActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.houseproperty_listview);
		View first = row(list, 0);
		assertEquals("阳光花园1栋1单元101室", text(first, R.id.houseproperty_name));
		assertEquals(app().getString(R.string.address_, "上海市浦东新区阳光路88号阳光花园1栋1单元101室"),
				text(first, R.id.houseproperty_address));
		assertEquals(View.VISIBLE, first.findViewById(R.id.houseproperty_current).getVisibility());

		// Tapping another property asks to switch; after confirming, the link is default in the
		// stub, the current property id is 2111 and the current marker moves to row 1.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals(app().getString(R.string.property_turn, "金陵苑1栋1单元301室"), String.valueOf(shadowOf(waitForDialog()).getMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil("the switch", () -> events.contains(3));
		assertTrue(link("10001", "2111").get("isDefault").getAsBoolean());
		assertEquals("2111", DataLoader.getInstance().getPropertyKey("propertyId"));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.houseproperty_current).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.houseproperty_current).getVisibility());

		events.clear();
		// The old property, no longer current, can now be removed by long press; its link is
		// deleted and one property remains, still 2111.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		assertEquals(app().getString(R.string.property_delete, "阳光花园1栋1单元101室"), String.valueOf(shadowOf(waitForDialog()).getMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil("the removal", () -> events.contains(3));
		assertNull(link("10001", "1111"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("金陵苑1栋1单元301室", text(row(list, 0), R.id.houseproperty_name));
		assertEquals("2111", DataLoader.getInstance().getPropertyKey("propertyId"));
	}

	@Test
	public void onlyAnOwnersOtherPropertyCanBeSwitchedOrRemoved() throws Exception {
		loginAsSeedUser();
		HousePropertyActivity mine = launch(HousePropertyActivity.class, new Intent(app(), HousePropertyActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.houseproperty_listview);
		// 2111: a family member's property; 1111: the current one
		ShadowAlertDialog.reset();
		// Neither a tap nor a long press on the family member's property, nor a long press on the
		// current one, may open a dialog.
		list.performItemClick(row(list, 1), 1, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		waitUntil("idle", () -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// a room already added is refused
		HousePropertyAddActivity room = launch(HousePropertyAddActivity.class, new Intent(app(), HousePropertyAddActivity.class)
				.putExtra("addType", PropertyAddType.AddType_PropertyList).putExtra("parentId", "1110").putExtra("title", "1单元"));
		PullToRefreshListView rows = (PullToRefreshListView) room.findViewById(R.id.puulto_listview);
		waitUntil("rooms", () -> adapter(rows).getCount() == 2);
		// Room 0 of unit 1110 is the one already linked, so choosing it shows the refusal and the
		// screen stays open.
		rows.performItemClick(row(rows, 0), 1, 0);
		assertEquals("您已添加该房产", String.valueOf(shadowOf(waitForDialog()).getMessage()));
		assertFalse(room.isFinishing());
	}

	@Test
	public void userWithoutPropertiesAddsAFirstOne() throws Exception {
		// A user without properties cannot add a resident: the form is refused locally and no
		// customer/add request is sent.
		loginAs("13800000006", "123456");
		// no room yet to add a resident to
		HouseholdsOprationActivity add = launch(HouseholdsOprationActivity.class,
				new Intent(app(), HouseholdsOprationActivity.class).putExtra("opration", 1));
		type(add, R.id.item3_value, "赵小红");
		type(add, R.id.item4_value, "13900000009");
		type(add, R.id.item5_value, "654321");
		click(add, R.id.opration_btn);
		assertEquals(app().getString(R.string.msg_no_finish_tips), waitToast());
		assertEquals(0, calls("customer/add", null, null));

		HousePropertyAddActivity room = launch(HousePropertyAddActivity.class, new Intent(app(), HousePropertyAddActivity.class)
				.putExtra("addType", PropertyAddType.AddType_PropertyList).putExtra("parentId", "1110").putExtra("title", "1单元"));
		PullToRefreshListView rows = (PullToRefreshListView) room.findViewById(R.id.puulto_listview);
		waitUntil("rooms", () -> adapter(rows).getCount() == 2);
		// Choosing room index 1 adds it, and as the only property it is marked current.
		rows.performItemClick(row(rows, 1), 2, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		HousePropertyActivity mine = launch(HousePropertyActivity.class, new Intent(app(), HousePropertyActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.houseproperty_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("阳光花园1栋1单元102室", text(row(list, 0), R.id.houseproperty_name));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.houseproperty_current).getVisibility());
	}

	// ------------------------------------------------------------------ households

	@Test
	public void ownerAddsAResidentWhoCanThenLogIn() throws Exception {
		loginAsSeedUser();
		HouseholdsActivity a = households(0);
		waitUntil("residents", () -> adapter(tab(a, 0)).getCount() == 2);
		// The tab bar has one button per households_tabbar_names entry, and on tab 0 the right nav
		// text is the add action.
		assertEquals(app().getResources().getStringArray(R.array.households_tabbar_names).length, ((ViewGroup) a.findViewById(R.id.households_tabbar)).getChildCount());
		assertEquals(List.of("上海市浦东新区阳光路88号阳光花园1栋1单元101室", "李秀英"), names(tab(a, 0)));
		assertEquals(app().getString(R.string.house_add), ((TextView) a.findViewById(R.id.navbar_top_textview_right3)).getText().toString());
		click(a, R.id.navbar_top_textview_right3);

		HouseholdsOprationActivity add = follow(a, HouseholdsOprationActivity.class);
		Spinner relation = (Spinner) add.findViewById(R.id.item1_spinner);
		assertEquals(3, relation.getCount());
		// The relation spinner has three choices and the property spinner two, the user's
		// properties; selection 2 is stored by the stub as relationType 3.
		relation.setSelection(2);
		assertEquals(2, ((Spinner) add.findViewById(R.id.item2_spinner)).getCount());
		type(add, R.id.item3_value, "赵小红");
		type(add, R.id.item4_value, "13900000009");
		type(add, R.id.item5_value, "654321");
		waitUntil("idle", () -> true);
		click(add, R.id.opration_btn);
		assertEquals(app().getString(R.string.house_add_success), String.valueOf(shadowOf(waitForDialog()).getMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		// 10016 is the request code returned with the add form's result, after which the residents
		// list reloads with the new name.
		returnResult(a, add, 10016);
		waitUntil("the new resident", () -> names(tab(a, 0)).contains("赵小红"));
		JsonObject added = stub.account("13900000009");
		assertEquals("3", link(added.get("customerId").getAsString(), "1111").get("relationType").getAsString());

		// The new resident can log in with the password given in the form and lands on property
		// 1111.
		loginAs("13900000009", "654321");
		assertEquals("1111", DataLoader.getInstance().getPropertyKey("propertyId"));
	}

	@Test
	public void addFormChecksFieldsPasswordAndServerAnswers() throws Exception {
		loginAsSeedUser();
		HouseholdsOprationActivity add = launch(HouseholdsOprationActivity.class,
				new Intent(app(), HouseholdsOprationActivity.class).putExtra("opration", 1));
		// Checks run in order: empty fields first, then the password (" 123 " is refused), then
		// the server's answer for an already registered phone.
		click(add, R.id.opration_btn);
		assertEquals(app().getString(R.string.msg_no_finish_tips), waitToast());
		type(add, R.id.item3_value, "赵小红");
		type(add, R.id.item4_value, "13900000009");
		type(add, R.id.item5_value, " 123 ");
		click(add, R.id.opration_btn);
		assertEquals(app().getString(R.string.house_tips_pwd), waitToast());
		type(add, R.id.item5_value, "654321");
		type(add, R.id.item4_value, "13800000002");
		click(add, R.id.opration_btn);
		assertEquals("该手机号已注册", waitToast());
		// the second property is not the user's own: only an owner adds residents
		type(add, R.id.item4_value, "13900000009");
		((Spinner) add.findViewById(R.id.item2_spinner)).setSelection(1);
		// Switching the property spinner to index 1, not owned by the user, gets the owner-only
		// refusal; no account is created and the form stays open.
		waitUntil("idle", () -> true);
		click(add, R.id.opration_btn);
		assertEquals("只有业主可以管理该房屋的住户", waitToast());
		assertNull(stub.account("13900000009"));
		assertFalse(add.isFinishing());
	}

	@Test
	public void tapOnAResidentRemovesThem() throws Exception {
		loginAsSeedUser();
		HouseholdsActivity a = households(0);
		waitUntil("residents", () -> adapter(tab(a, 0)).getCount() == 2);
		// Row 1 is the resident after the property header; its form shows relation, name and phone
		// with a delete action.
		row(tab(a, 0), 1).performClick();
		HouseholdsOprationActivity del = follow(a, HouseholdsOprationActivity.class);
		assertEquals("家属", text(del.getWindow().getDecorView(), R.id.item1_value));
		assertEquals("李秀英", text(del.getWindow().getDecorView(), R.id.item2_value));
		assertEquals("13800000002", text(del.getWindow().getDecorView(), R.id.item3_value));
		assertEquals(app().getString(R.string.delete), text(del.getWindow().getDecorView(), R.id.opration_btn));
		click(del, R.id.opration_btn);
		assertEquals(app().getString(R.string.house_delete_success), String.valueOf(shadowOf(waitForDialog()).getMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		// After deletion and the result under code 10017 the residents adapter is empty and the
		// stub has no link for 10002.
		returnResult(a, del, 10017);
		assertEquals(0, adapter(tab(a, 0)).getCount());
		assertNull(link("10002", "1111"));
	}

	@Test
	public void approvedRequestBindsTheRequesterAndClearsTheBadge() throws Exception {
		loginAsSeedUser();
		// A stored notify count of 1 for type 8 gives the requests tab a badge until the tab is
		// opened.
		SharedPreferenceHandler.saveMsgNotify(app(), new JSONObject().put("8", 1).put("notifyCount", 1).toString());
		// a verification message opens the requests tab (notifyType 81, owners only)
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A notifyType 81 message starts HouseholdsActivity on tab 1; opening that tab sets the
		// type 8 count to 0 and hides the badge.
		DataLoader.getInstance().onMessageType(host, new JSONObject().put("notifyType", "81").put("isRead", true));
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("tab", 0));
		HouseholdsActivity a = launch(HouseholdsActivity.class, open);
		waitUntil("requests", () -> adapter(tab(a, 1)).getCount() == 2);
		assertEquals("刘洋", names(tab(a, 1)).get(1));
		assertEquals(0, DefineHandler.getMsgNotifyType(a, "8"));
		waitUntil("the badge to go", () -> ((ViewGroup) a.findViewById(R.id.households_tabbar)).getChildAt(1)
				.findViewById(R.id.tab_households_news).getVisibility() == View.GONE);

		row(tab(a, 1), 1).performClick();
		HouseholdsOprationActivity verify = follow(a, HouseholdsOprationActivity.class);
		assertEquals("租户", text(verify.getWindow().getDecorView(), R.id.item1_value));
		click(verify, R.id.opration_btn);
		assertEquals(app().getString(R.string.opration_success), String.valueOf(shadowOf(waitForDialog()).getMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Approving under request code 10018 empties the requests tab, sets dealStatus 1 and links
		// requester 10006 as relationType 3, who then shows on the refreshed residents tab.
		returnResult(a, verify, 10018);
		waitUntil("the request to go", () -> adapter(tab(a, 1)).getCount() == 0);
		assertEquals("1", stub.find("verifyRequests", "requestId", "1").get("dealStatus").getAsString());
		assertEquals("3", link("10006", "1111").get("relationType").getAsString());
		((ViewGroup) a.findViewById(R.id.households_tabbar)).getChildAt(0).performClick();
		tab(a, 0).startRefresh();
		waitUntil("the new resident", () -> names(tab(a, 0)).contains("刘洋"));
	}

	@Test
	public void refusedRequestLeavesTheRequesterOutAndCannotBeDealtAgain() throws Exception {
		loginAsSeedUser();
		// opration 3 with oprationData opens the verify form directly for request 1 without going
		// through the list.
		Intent intent = new Intent(app(), HouseholdsOprationActivity.class).putExtra("opration", 3).putExtra("oprationData",
				new JSONObject().put("requestId", "1").put("fullName", "刘洋").put("relationType", "3").toString());
		HouseholdsOprationActivity verify = launch(HouseholdsOprationActivity.class, intent);
		// The second button refuses: dealStatus becomes 2 and no link is made; opening the form
		// again and approving gets the already-handled message from the stub.
		click(verify, R.id.opration_btn2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2", stub.find("verifyRequests", "requestId", "1").get("dealStatus").getAsString());
		assertNull(link("10006", "1111"));
		verify = launch(HouseholdsOprationActivity.class, intent);
		click(verify, R.id.opration_btn);
		assertEquals("该请求已处理", waitToast());

		// the session has ended: the answer (errcode 5) is not told as done
		stub.tokens.clear();
		ShadowAlertDialog.reset();
		HouseholdsOprationActivity again = launch(HouseholdsOprationActivity.class, intent);
		click(again, R.id.opration_btn);
		// mProgressDialog is read by reflection, and its hiding marks the answer's arrival; the
		// latest dialog may then only be absent or that progress dialog, never a success dialog.
		waitUntil("the answer", () -> !((ProgressDialog) ReflectionHelpers.getField(again, "mProgressDialog")).isShowing());
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(last == null || last instanceof ProgressDialog);
	}

	@Test
	public void newInviteCodeWorksOnceAndShowsWhoUsedIt() throws Exception {
		JsonObject earlier = new JsonObject();
		earlier.addProperty("inviteCode", "520131");
		earlier.addProperty("propertyId", "1111");
		earlier.addProperty("useStatus", "0");
		// An unused code 520131 for property 1111 is seeded, so the invite tab starts with one
		// row.
		stub.list("inviteCodes").add(earlier);
		loginAsSeedUser();
		HouseholdsActivity a = households(2);
		waitUntil("the invite list", () -> adapter(tab(a, 2)).getCount() == 1);
		assertEquals(app().getString(R.string.house_generation), ((TextView) a.findViewById(R.id.navbar_top_textview_right3)).getText().toString());
		click(a, R.id.navbar_top_textview_right3);
		AlertDialog choose = waitForDialog();
		// The generate dialog lists the user's two properties; confirming with the default choice
		// creates a code, shown next to the seeded one as unused.
		assertEquals(2, choose.getListView().getCount());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.operation_success), String.valueOf(shadowOf(waitForDialog()).getTitle()));
		press(DialogInterface.BUTTON_POSITIVE);
		View codes = row(tab(a, 2), 0);
		ViewGroup items = (ViewGroup) codes.findViewById(R.id.items_layout);
		assertEquals(2, items.getChildCount());
		assertEquals("520131", text(items.getChildAt(0), R.id.user_name));
		String code = text(items.getChildAt(1), R.id.user_name);
		assertEquals(app().getString(R.string.house_no_use), text(items.getChildAt(1), R.id.use_status));

		// the code registers one new user, then is used up
		for (String phone : new String[] { "13900000011", "13900000012" }) {
			// Registration is sent straight to stub.dispatch; the verify code it issues is read
			// from stub.verifyCodes under phone|code_reg and sent with the new invite code.
			stub.dispatch("verifyCode/get", ("{\"cellphone\":\"" + phone + "\",\"codeType\":\"code_reg\"}").getBytes("UTF-8"), null);
			String verifyCode = stub.verifyCodes.get(phone + "|code_reg");
			JsonObject answer = stub.dispatch("customer/register", ("{\"cellphone\":\"" + phone + "\",\"nickName\":\"小孙\",\"fullName\":\"孙倩\",\"verifyCode\":\""
					+ verifyCode + "\",\"password\":\"e14fcd72fc01736928c70c08a0328de5\",\"inviteCode\":\"" + code + "\"}").getBytes("UTF-8"), null);
			// The first phone registers (errcode 0); the second gets errcode 1 because the code is
			// already used.
			assertEquals(phone.endsWith("11") ? 0 : 1, answer.get("errcode").getAsInt());
		}
		// After a refresh the new code's status shows the registered user's full name, and tapping
		// it opens a details form with no action button.
		tab(a, 2).startRefresh();
		waitUntil("the used code", () -> text(((ViewGroup) row(tab(a, 2), 0).findViewById(R.id.items_layout)).getChildAt(1), R.id.use_status).equals("孙倩"));
		((ViewGroup) row(tab(a, 2), 0).findViewById(R.id.items_layout)).getChildAt(1).performClick();
		HouseholdsOprationActivity who = follow(a, HouseholdsOprationActivity.class);
		assertEquals("孙倩", text(who.getWindow().getDecorView(), R.id.item2_value));
		assertEquals("13900000011", text(who.getWindow().getDecorView(), R.id.item3_value));
		assertEquals(View.GONE, who.findViewById(R.id.opration_btn).getVisibility());
	}

	@Test
	public void inviteCodeForAPropertyTheUserDoesNotOwnIsRefused() throws Exception {
		loginAsSeedUser();
		HouseholdsActivity a = households(2);
		click(a, R.id.navbar_top_textview_right3);
		AlertDialog choose = waitForDialog();
		// Item 1 is the property the user does not own, so generating is refused and the stored
		// invite list keeps its single entry.
		shadowOf(choose).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("只有业主可以管理该房屋的住户", waitToast());
		assertEquals(1, stub.list("inviteCodes").size());
	}
}
