/*
 * Robolectric tests for the "me" tab and the screens it leads to: check-in, profile editing,
 * messages, points, settings and about. Each test logs in the seed user, launches a screen, clicks
 * its views and polls with waitUntil, since service replies arrive asynchronously. The assertions
 * cover four things: widget text, the Intent each click starts, the latest toast or dialog, and
 * the JSON rows the stub holds (which show what the service stored). Some tests reroute a stub
 * path to fail, and `DataLoader` is checked as the app's cached copy of the user record.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrerio.db.DBManager;
import com.ralrerio.model.CommentType;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.stub.MeCalls;
import com.ralrerio.stub.PublishCalls;
import com.ralrerio.stub.ServiceStub;
import com.util.TabBarView;

/** The "me" tab, profile, messages, points, settings and about, against the stand-in. */
public class MeTest extends AppTestBase {

	@After
	public void closeDb() {
		// `DBManager` is a singleton, so the database is closed after every test; otherwise the
		// next test would get a handle opened under this test's application.
		DBManager.getInstance().closeSQLiteDatabase();
	}

	/**
	 * Reads the seed user's record from the stub's state on each call, so assertions see the
	 * values the service stored, not what a screen displays.
	 */
	private JsonObject me() {
		return stub.accountById("10001");
	}

	private static void waitToast(String text) {
		// Only the newest toast is compared, so a toast that shows and is then replaced before the
		// poll runs would not end the wait.
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private MainActivity openMeTab() {
		// The Intent the login started is what launches `MainActivity`; child 4 of the tab bar is
		// the fifth tab.
		MainActivity main = launch(MainActivity.class, nextStarted(loginAsSeedUser()));
		((TabBarView) main.findViewById(R.id.layout_tabbar)).getChildAt(4).performClick();
		// The wait ends only once the sign-in view can be found, so callers can look up the tab's
		// views straight away.
		waitUntil("the me tab", () -> main.findViewById(R.id.sign_in) != null);
		return main;
	}

	private <T extends Activity> T open(Class<T> type) {
		// Logging in first means the screen starts with a token; the Intent carries no extras.
		loginAsSeedUser();
		return launch(type, new Intent(app(), type));
	}

	/** A load-more that fails, then a pull to refresh: the first page shows once. */
	private void failedLoadMoreThenRefresh(ListViewActivity screen, String path) {
		failPageThenRefresh(path, screen.mListView);
		// Twenty rows (one full page, not forty) show that the refresh replaced the list instead
		// of appending a second copy after the failed load-more.
		assertEquals(20, rows(screen.mListView));
	}

	@Test
	public void meTabShowsUserAndChecksInOnceADay() {
		MainActivity main = openMeTab();
		assertEquals("小王", text(main, R.id.user_name));
		assertEquals("120", text(main, R.id.intrgal_num));

		// The first check-in of the day adds 5 points: 120 becomes 125 on screen, in the stub's
		// account row and in the `DataLoader` cache.
		main.findViewById(R.id.sign_in).performClick();
		waitToast(main.getString(R.string.my_sign_success));
		assertEquals("125", text(main, R.id.intrgal_num));
		assertEquals(125, me().get("totalPoints").getAsInt());
		assertEquals("125", DataLoader.getInstance().getUsetInfoKey("totalPoints"));

		// A second check-in on the same day gets a refusal toast and adds nothing; the stub still
		// holds 125.
		main.findViewById(R.id.sign_in).performClick();
		waitToast("今天已经签到过了，明天再来吧");
		assertEquals("125", text(main, R.id.intrgal_num));
		assertEquals(125, me().get("totalPoints").getAsInt());
	}

	@Test
	public void meTabEntriesOpenTheirScreensAndBadgesFollowUnreadMessages() {
		MainActivity main = openMeTab();
		// Both badges depend on unread messages the tab fetches after it opens, so they are
		// awaited rather than read at once.
		waitUntil("message badge", () -> main.findViewById(R.id.item1_news).getVisibility() == View.VISIBLE);
		waitUntil("households badge", () -> main.findViewById(R.id.item6_news).getVisibility() == View.VISIBLE);

		int[] ids = { R.id.mypron_header, R.id.mypron_item1, R.id.mypron_item2, R.id.mypron_item3,
				R.id.mypron_item4, R.id.mypron_item5, R.id.mypron_item6, R.id.mypron_item7 };
		Class<?>[] screens = { UserCenterActivity.class, MyMessageActivity.class, MyPublishActivity.class,
				IntegralActivity.class, WebViewActivity.class, HousePropertyActivity.class,
				HouseholdsActivity.class, SettingActivity.class };
		// `ids` and `screens` are parallel arrays: `ids[i]` must start `screens[i]`, so a new
		// entry needs both extended at the same index. `nextStarted` pops one Intent per click,
		// which keeps each iteration's check to its own click.
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent next = nextStarted(main);
			assertEquals(screens[i].getName(), className(next));
			// The fourth item opens the shared web screen, and only the `isPlatform` flag marks it
			// as that entry.
			if (ids[i] == R.id.mypron_item4) {
				assertTrue(next.getBooleanExtra("isPlatform", false));
			}
		}
	}

	@Test
	public void profileShowsUserAndUnchangedFinishSaysSo() {
		UserCenterActivity center = open(UserCenterActivity.class);
		waitUntil("the profile", () -> text(center, R.id.user_center_name).length() > 0);
		assertEquals("王小明", text(center, R.id.user_center_name));
		assertEquals("业主", text(center, R.id.user_center_owner));
		assertEquals("上海市浦东新区阳光路88号阳光花园1栋1单元101室", text(center, R.id.user_center_address));
		assertEquals(PHONE, text(center, R.id.user_center_phone));
		assertEquals("小王", text(center, R.id.user_center_nickname));

		// With nothing edited, finishing only toasts; no call reaches `customer/info/update`.
		center.findViewById(R.id.navbar_top_textview_right3).performClick();
		assertEquals(center.getString(R.string.user_center_no_change), ShadowToast.getTextOfLatestToast());
		assertEquals(0, calls("customer/info/update", null, null));
	}

	@Test
	public void profileSavesNewNicknameAndCameraAvatar() throws Exception {
		loginAsSeedUser();
		// Built through a controller rather than `launch` so that `recreate()` can be called on
		// the same screen later.
		ActivityController<UserCenterActivity> screen = Robolectric.buildActivity(UserCenterActivity.class,
				new Intent(app(), UserCenterActivity.class)).setup();
		UserCenterActivity first = screen.get();
		waitUntil("the profile", () -> text(first, R.id.user_center_nickname).length() > 0);
		first.findViewById(R.id.user_center_header_image).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.dialog_item1).performClick();
		assertFalse(picker.isShowing());
		Intent camera = nextStarted(first);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the phone is turned while the camera is in front: the screen is made anew
		UserCenterActivity center = screen.recreate().get();
		waitUntil("the profile again", () -> text(center, R.id.user_center_nickname).length() > 0);
		// The nickname is typed with leading and trailing spaces; the asserts below expect it
		// stored without them.
		type(center, R.id.user_center_nickname, "  王大明 ");
		// the camera writes its photo to EXTRA_OUTPUT
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// An 800x600 solid-colour JPEG at quality 90 is written to the path the camera Intent
		// asked for, because the recreated screen reads the photo from that file.
		Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 120, 40));
		try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result goes to the recreated activity paired with the original camera Intent, which
		// shows the output path survived the recreation.
		shadowOf(center).receiveResult(camera, Activity.RESULT_OK, null);

		// the first upload fails; finishing again uploads the photo once more
		stub.route("file/upload", true, call -> ServiceStub.error(1, "上传失败"));
		center.findViewById(R.id.navbar_top_textview_right3).performClick();
		// The test waits for exactly one upload call and for the progress dialog to close before
		// finishing again.
		waitUntil("the failed upload", () -> calls("file/upload", null, null) == 1 && !ShadowDialog.getLatestDialog().isShowing());
		// Registering the publish routes again gives `file/upload` a route that succeeds, so the
		// second finish must upload the photo again.
		PublishCalls.register(stub);
		center.findViewById(R.id.navbar_top_textview_right3).performClick();
		AlertDialog done = waitForDialog();
		assertEquals(2, calls("file/upload", null, null));
		assertEquals(center.getString(R.string.user_center_save_success), String.valueOf(shadowOf(done).getMessage()));
		assertEquals("王大明", me().get("nickName").getAsString());
		String avatar = me().get("avator").getAsString();
		// The avatar URL starts with the stub's `baseUrl`. The text after "/stub/" (6 characters)
		// is the key of the stored file; for example, ".../stub/a.jpg" gives "a.jpg".
		assertTrue(avatar, avatar.startsWith(stub.state.get("baseUrl").getAsString()));
		assertTrue(stub.files.containsKey(avatar.substring(avatar.indexOf("/stub/") + 6)));
		assertEquals("王大明", DataLoader.getInstance().getUsetInfoKey("nickName"));
		assertEquals(avatar, DataLoader.getInstance().getUsetInfoKey("avator"));
	}

	@Test
	public void failedProfileLoadOffersRetry() {
		// A one-element array lets the lambda count calls. Calls 0 and 1 fail and call 2 succeeds.
		// Trace: the first screen fails (counter goes to 1), the second screen fails (counter goes
		// to 2), and its retry gets the profile.
		int[] calls = { 0 };
		stub.route("customer/info/get", true, call -> calls[0]++ < 2 ? ServiceStub.error(1, "服务器内部错误")
				: ServiceStub.ok(stub.userItem(call.customer, call.token), stub.propertyRows(call.customer)));
		UserCenterActivity center = open(UserCenterActivity.class);
		AlertDialog failed = waitForDialog();
		assertEquals(center.getString(R.string.load_fail), String.valueOf(shadowOf(failed).getMessage()));
		// no retry: with nothing loaded, finishing has nothing to save
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		center.findViewById(R.id.navbar_top_textview_right3).performClick();
		assertEquals(center.getString(R.string.user_center_no_change), toast());

		UserCenterActivity again = launch(UserCenterActivity.class, new Intent(app(), UserCenterActivity.class));
		// On the second screen the positive button retries, and that third call returns the
		// profile.
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the profile", () -> "王小明".equals(text(again, R.id.user_center_name)));
	}

	@Test
	public void messagesOpenWhatTheyAreAboutAndAreMarkedRead() {
		MyMessageActivity messages = open(MyMessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.puulto_listview);
		// The seed data holds 12 messages for this user.
		waitUntil("the messages", () -> rows(list) == 12);
		// newest first: a households request (81), unread, then a repair (52)
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.red_point).getVisibility());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.red_point).getVisibility());
		// the accepted repair (51) shows its summary as the finished one (52) does
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.title).getVisibility());
		assertEquals("您的报修已受理", text(row(list, 2), R.id.title));
		View comment = row(list, 11);
		assertEquals("李阿姨", text(comment, R.id.user));
		assertEquals(messages.getString(R.string.commented_you), text(comment, R.id.opration_type));
		assertEquals("看着就好吃，周末试试", text(comment, R.id.title));

		List<Intent> opened = new ArrayList<Intent>();
		for (int i = 0; i < 12; i++) {
			// `performItemClick` positions include header views, so the header count is added to
			// reach data row `i`.
			list.performItemClick(null, list.getHeaderViewsCount() + i, i);
			opened.add(nextStarted(messages));
		}
		assertEquals(HouseholdsActivity.class.getName(), className(opened.get(0)));
		// A households message opens its screen on tab 1, and each repair message carries its
		// object id.
		assertEquals(1, opened.get(0).getIntExtra("tab", 0));
		assertEquals(RepairActivity.class.getName(), className(opened.get(1)));
		assertEquals("2", opened.get(1).getStringExtra("objectId"));
		assertEquals(RepairActivity.class.getName(), className(opened.get(2)));
		assertEquals(PropertyActivity.class.getName(), className(opened.get(3)));
		Intent notice = opened.get(4);
		assertEquals(WebViewActivity.class.getName(), className(notice));
		assertTrue(notice.getBooleanExtra("isBulletinDetail", false));
		assertEquals("701", notice.getStringExtra("contentId"));
		assertEquals("关于3月5日小区停水的通知", notice.getStringExtra("title"));
		for (int i = 5; i <= 8; i++) {
			Intent details = opened.get(i);
			assertEquals(HelpLLyDetailsActivity.class.getName(), className(details));
			// Rows 5 to 8 open the shared details screen; only row 8 is a help request, and the
			// others are invitations.
			assertEquals(i == 8 ? CommentType.Type_Help : CommentType.Type_Lly, details.getSerializableExtra("type"));
		}
		assertEquals("1021", opened.get(8).getStringExtra("objectId"));
		for (int i = 9; i <= 11; i++) {
			assertEquals(NewsfeedDetailsActivity.class.getName(), className(opened.get(i)));
		}
		assertEquals("1005", opened.get(11).getStringExtra("newsfeedId"));

		// Opening a message clears its red point in the list straight away.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.red_point).getVisibility());
		// Every message of user 10001 in the stub must end up read. N13 must then belong to
		// another user, since it stays unread, so marking read is limited to this user's messages.
		waitUntil("all read at the stand-in", () -> stub.list("notifies").asList().stream()
				.map(e -> e.getAsJsonObject())
				.filter(m -> m.get("customerId").getAsString().equals("10001"))
				.allMatch(m -> m.get("isRead").getAsBoolean()));
		assertFalse(stub.find("notifies", "notifyId", "N13").get("isRead").getAsBoolean());
	}

	@Test
	public void messagesPageByTime() {
		JsonObject neighbour = new JsonObject();
		neighbour.addProperty("customerId", "10002");
		neighbour.addProperty("nickName", "李阿姨");
		// Twenty newer notices plus the 12 seeded ones give 32 rows: a first page of 20, then 12.
		for (int i = 0; i < 20; i++) {
			MeCalls.notify(stub, "10001", neighbour, "11", "1005", "评论" + i);
		}
		MyMessageActivity messages = open(MyMessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.puulto_listview);
		waitUntil("the first page", () -> rows(list) == 20);
		failedLoadMoreThenRefresh(messages, "platform/notify/list");
		// Load-more is triggered by calling the listener directly; the last row of page two is the
		// oldest seeded comment.
		messages.OnRemoreListener();
		waitUntil("the next page", () -> rows(list) == 32);
		assertEquals("看着就好吃，周末试试", text(row(list, 31), R.id.title));
		// A third load finds nothing: the "no data" toast shows and the count stays at 32.
		messages.OnRemoreListener();
		waitToast(messages.getString(R.string.data_null));
		assertEquals(32, rows(list));
	}

	@Test
	public void pointsShowRemainingHistoryAndRules() {
		// Thirteen copies of row P2 are dated in the 1st to 13th of the month; for example, i = 3
		// gives "20251103083000000". They fill the history past one 20-row page.
		for (int i = 1; i <= 13; i++) {
			JsonObject older = stub.find("points", "pointsId", "P2").deepCopy();
			older.addProperty("pointsId", "Q" + i);
			older.addProperty("createTime", String.format("202511%02d083000000", i));
			stub.list("points").add(older);
		}
		IntegralActivity points = open(IntegralActivity.class);
		assertEquals(String.format(points.getString(R.string.integral_surplus_integral), "120"),
				text(points, R.id.surplus_integral));
		ListView list = (ListView) points.findViewById(R.id.puulto_listview);
		waitUntil("the history", () -> rows(list) == 20);
		View newest = row(list, 0);
		assertEquals("每日签到", text(newest, R.id.integral_type));
		// The newest row is the daily check-in, shown as +5 with its date cut to the day.
		assertEquals("2025-12-07", text(newest, R.id.integral_date));
		assertEquals("+5", text(newest, R.id.integral_count));
		TextView spent = (TextView) row(list, 2).findViewById(R.id.integral_count);
		assertEquals("-10", spent.getText().toString());
		// Spent points show with a minus sign in red, rgb(255, 2, 61).
		assertEquals(Color.rgb(0xff, 0x02, 0x3d), spent.getCurrentTextColor());

		points.findViewById(R.id.navbar_top_textview_right3).performClick();
		Intent rules = nextStarted(points);
		assertEquals(WebViewActivity.class.getName(), className(rules));
		assertEquals(Configs.htmlUrl_PointUrl, rules.getStringExtra("url"));
		assertEquals(points.getString(R.string.integral_explain), rules.getStringExtra("title"));
		// Checked last, after the rules click, so the started-Intent queue does not contain the
		// pages reloaded by this helper.
		failedLoadMoreThenRefresh(points, "points/list");
	}

	@Test
	public void settingsOpenTheirPagesAndLogoutEndsTheToken() {
		SettingActivity setting = open(SettingActivity.class);
		int[] ids = { R.id.setting_item1, R.id.setting_item2, R.id.setting_item3, R.id.setting_item4 };
		Class<?>[] screens = { UpdatePwdActivity.class, WebViewActivity.class, WebViewActivity.class, AboutUsActivity.class };
		for (int i = 0; i < ids.length; i++) {
			click(setting, ids[i]);
			Intent next = nextStarted(setting);
			assertEquals(screens[i].getName(), className(next));
			// The first item (password change) is opened with `type` 0; -1 as the default makes a
			// missing extra fail.
			if (i == 0) {
				assertEquals(0, next.getIntExtra("type", -1));
			}
		}

		click(setting, R.id.setting_item5);
		AlertDialog confirm = waitForDialog();
		assertEquals(setting.getString(R.string.exit_tips), String.valueOf(shadowOf(confirm).getMessage()));
		// Any started Intents still queued are drained, so the `nextStarted` after confirming sees
		// the logout's Intent and nothing older.
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// screens started before the logout
		}
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), className(nextStarted(setting)));
		assertTrue(setting.isFinishing());
		// Logging out removes the token from the `DataLoader` cache, and the settings screen
		// finishes.
		assertNull(DataLoader.getInstance().getUsetInfoKey("token"));
	}

	@Test
	public void aboutShowsVersionChecksUpdatesAndAsksBeforeCalling() {
		AboutUsActivity about = open(AboutUsActivity.class);
		assertEquals(String.format(about.getString(R.string.about_us_version), "V1.0"), text(about, R.id.about_us_version));

		click(about, R.id.about_us_check_version_layout);
		// With the stub's version equal to the app's, the dialog title says the app is up to date.
		assertEquals(about.getString(R.string.version_already_now), String.valueOf(shadowOf(waitForDialog()).getTitle()));
		waitForDialog().dismiss();

		JsonObject version = stub.state.getAsJsonObject("version");
		// Raising `versionCode` to 3 makes the check offer version "1.2"; its positive button
		// opens `updateUrl` with `ACTION_VIEW`.
		version.addProperty("versionCode", 3);
		version.addProperty("versionName", "1.2");
		click(about, R.id.about_us_check_version_layout);
		AlertDialog update = waitForDialog();
		assertEquals(about.getString(R.string.version_check_new, "1.2"), String.valueOf(shadowOf(update).getTitle()));
		assertEquals(about.getString(R.string.version_cancel), update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent download = nextStarted(about);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(version.get("updateUrl").getAsString(), download.getDataString());
		update.dismiss();

		// A `minVersion` of 2 makes the update compulsory: the negative button then exits instead
		// of cancelling.
		version.addProperty("minVersion", 2);
		click(about, R.id.about_us_check_version_layout);
		AlertDialog forced = waitForDialog();
		assertEquals(about.getString(R.string.version_exit), forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		forced.dismiss();

		click(about, R.id.about_us_phone_layout);
		// The phone entry asks before dialling, and only the positive button starts `ACTION_CALL`.
		AlertDialog call = waitForDialog();
		assertEquals(about.getString(R.string.confirm_call), String.valueOf(shadowOf(call).getTitle()));
		assertEquals("400-555-0100", String.valueOf(shadowOf(call).getMessage()));
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Intent.ACTION_CALL, nextStarted(about).getAction());

		click(about, R.id.about_us_standard_layout);
		Intent rules = nextStarted(about);
		assertEquals(Configs.htmlUrl_Standard, rules.getStringExtra("url"));
		assertEquals(about.getString(R.string.about_us_standard), rules.getStringExtra("title"));
	}
}
