/*
 * Robolectric tests for neighbourhood invitations (activities) and help requests (favours). They
 * cover paging lists, the publishing forms, the details screen with joining, leaving and comments,
 * and private comments with a photo. Before each test, event listening starts and the seed user
 * logs in. Every screen is built through `open`, whose controllers are kept so `tearDown` can take
 * them down. Assertions read the requests the app sent (`sent`), the stub's rows (`find`, `last`),
 * recorded events (`event(n)`) and toasts, and the tests wait on `waitRows` or `waitUntil` because
 * replies and events arrive asynchronously.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.model.CommentType;
import com.ralrerio.model.PublicType;
import com.ralrerio.stub.ServiceStub;
import com.util.TabBarView;

/** Neighbourhood invitations and help requests: lists, publishing, details, joining, comments. */
public class NeighboursTest extends AppTestBase {

	/**
	 * Holds the controllers of the screens this test opened, in order, so each can be paused,
	 * stopped and destroyed after the test and no screen outlives it.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		// Listening starts before anything runs, so events posted by any screen during the test
		// are available to `event(n)`.
		listenToEvents();
		loginAsSeedUser();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	/**
	 * `setup()` takes the activity through create, start and resume and makes it visible before it
	 * is returned.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/**
	 * Opens the shared details screen for one invitation or help request; the tests pass the row's
	 * id under `objectId`.
	 */
	private HelpLLyDetailsActivity details(CommentType type, String key, String value) {
		return open(HelpLLyDetailsActivity.class, new Intent(app(), HelpLLyDetailsActivity.class)
				.putExtra("type", type).putExtra(key, value));
	}

	private static void waitRows(ListView list, int n) {
		// Counts rows through the adapter, so header and footer views of the list are not counted.
		waitUntil(n + " rows", () -> adapter(list).getCount() == n);
	}

	/** Older rows in the state: n copies of a row, ids prefix+i, createTime before the seed's. */
	private void addOld(String list, String idKey, String prefix, JsonObject sample, int n) {
		for (int i = 0; i < n; i++) {
			JsonObject o = sample.deepCopy();
			o.addProperty(idKey, prefix + i);
			// Days count down from the 28th. For example, i = 0 gives "20230128120000000" and i =
			// 19 gives the 9th. `n` must stay at most 28, or the day turns 0 or negative.
			o.addProperty("createTime", String.format("202301%02d120000000", 28 - i));
			stub.list(list).add(o);
		}
	}

	/** The soft keyboard takes the lower part of the window (the help popup closes when it goes down). */
	private static void keyboardUp(BaseActivity a) {
		// The main layout is made 300 pixels shorter than the root view. Idling the main looper
		// runs the layout pass, so the screen sees the keyboard as up before the next click.
		a.mMainLayout.getLayoutParams().height = a.mMainLayout.getRootView().getHeight() - 300;
		a.mMainLayout.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * `m` is the date picker's zero-based month, so 8 means September. The time dialog appears
	 * only after the date is confirmed, which is why the looper is idled between the two dialogs.
	 */
	private static void pickDateTime(NeighborhoodPublishActivity publish, int y, int m, int d, int h, int min) {
		click(publish, R.id.activity_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(y, m, d);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(h, min);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ------------------------------------------------------------------ invitations

	@Test
	public void invitationListsShowAllAndMineAndPageOlder() {
		// Twenty copies dated January 2023 are older than the six seeded invitations, so the list
		// holds 26 rows in total.
		addOld("activities", "activityId", "A9", stub.find("activities", "activityId", "A2002"), 20);
		NeighborhoodAppointmentActivity na = open(NeighborhoodAppointmentActivity.class, new Intent(app(), NeighborhoodAppointmentActivity.class));
		ListView all = (ListView) na.findViewById(R.id.appoint_all_listview);
		waitRows(all, 20);
		JsonObject first = sent("activity/list").get(0);
		assertEquals("501", first.get("commId").getAsString());
		// The "all" tab's request carries the community id and no participant filter.
		assertFalse(first.has("partictCustomerId"));
		View top = row(all, 0);
		assertEquals("周末社区羽毛球赛", text(top, R.id.appointment_title));
		assertEquals(str(R.string.neighborhood_address, "小区活动中心二楼"), text(top, R.id.appointment_address));
		assertTrue(text(top, R.id.appointment_date), text(top, R.id.appointment_date).contains("2030-06-06 09:00"));
		assertEquals(str(R.string.neighborhood_involved, "3"), text(top, R.id.appointment_num));
		assertEquals(str(R.string.neighborhood_comments, "2"), text(top, R.id.appointment_comments));
		assertTrue(top.findViewById(R.id.is_hot).getVisibility() == View.VISIBLE);

		// a failed page, then a refresh: the first page shows once
		failPageThenRefresh("activity/list", (PullToRefreshListView) all);
		assertEquals(20, adapter(all).getCount());
		scrollToEnd(all);
		// Requests so far are the first page, the failed page, the refresh, and the load-more at
		// index 3. Page one holds the 6 seeded rows plus A90 to A913 (14 rows), so the load-more
		// asks for rows older than A913 and the remaining 6 copies give 26.
		waitRows(all, 26);
		JsonObject more = sent("activity/list").get(3);
		assertEquals("-1", more.get("direction").getAsString());
		assertEquals("A913", more.get("endId").getAsString());

		((TabBarView) na.findViewById(R.id.main_tabbar)).getChildAt(1).performClick();
		ListView mine = (ListView) na.findViewById(R.id.appoint_my_listview);
		waitRows(mine, 2);
		// The "mine" tab's request (index 4) filters by this user as a participant.
		assertEquals("10001", sent("activity/list").get(4).get("partictCustomerId").getAsString());
		assertEquals("楼道大扫除志愿者", text(row(mine, 0), R.id.appointment_title));
		assertEquals("广场舞晚练", text(row(mine, 1), R.id.appointment_title));
	}

	@Test
	public void publishedInvitationTopsTheListAndTheHomeFeed() {
		NeighborhoodAppointmentActivity na = open(NeighborhoodAppointmentActivity.class, new Intent(app(), NeighborhoodAppointmentActivity.class));
		ListView all = (ListView) na.findViewById(R.id.appoint_all_listview);
		waitRows(all, 6);
		click(na, R.id.add);
		// The Intent is taken from the for-result queue, so the publish result can be delivered
		// back to the list later.
		Intent intent = shadowOf(na).getNextStartedActivityForResult().intent;
		NeighborhoodPublishActivity publish = open(NeighborhoodPublishActivity.class, intent);
		type(publish, R.id.activity_title, "中秋赏月茶话会");
		// The zero-based month 8 is shown as 09 in the date field.
		pickDateTime(publish, 2030, 8, 12, 19, 5);
		assertEquals("2030-09-12 19:05", text(publish, R.id.activity_date));
		type(publish, R.id.activity_address, "小区会所一楼大厅");
		type(publish, R.id.activity_partic_limit, "12");
		type(publish, R.id.activity_introduction, "一起吃月饼聊聊天");
		EditText intro = (EditText) publish.findViewById(R.id.activity_introduction);
		// The cursor is placed at the end of the introduction so the emoji is appended after the
		// typed text.
		intro.requestFocus();
		intro.setSelection(intro.length());
		click(publish, R.id.public_emojiview);
		waitUntil("emoji panel", () -> publish.findViewById(R.id.public_emoji_layout).isShown());
		GridView emoji = (GridView) ((ViewPager) publish.findViewById(R.id.viewpager)).getChildAt(0);
		emoji.performItemClick(null, 0, 0);
		click(publish, R.id.navbar_top_textview_right);
		waitUntil("publish to finish", publish::isFinishing);

		JsonObject a = last("activities");
		assertEquals("中秋赏月茶话会", a.get("title").getAsString());
		// The picked time is stored as yyyyMMddHHmm followed by five zeros: 2030-09-12 19:05 gives
		// "203009121905" + "00000".
		assertEquals("203009121905" + "00000", a.get("activityTime").getAsString());
		assertEquals(12, a.get("particLimit").getAsInt());
		assertEquals("一起吃月饼聊聊天\uD83D\uDE00", a.get("content").getAsString());
		assertEquals("10001", a.get("customerId").getAsString());
		JsonObject feed = last("newsfeeds");
		assertEquals("2", feed.get("category").getAsString());
		// Publishing also adds a home-feed row whose `objId` points at the new activity.
		assertEquals(a.get("activityId").getAsString(), feed.get("objId").getAsString());
		assertEquals(app().getString(R.string.activity_public_success), toast());
		// the home feed takes item.newsfeed of event 11
		JSONObject sent = (JSONObject) event(11);
		assertEquals(feed.get("newsfeedId").getAsString(), sent.optJSONObject("item").optJSONObject("newsfeed").optString("newsfeedId"));

		// event 11 puts it on top at once; the refresh on the result keeps it there
		waitRows(all, 7);
		assertEquals("中秋赏月茶话会", text(row(all, 0), R.id.appointment_title));
		shadowOf(na).receiveResult(intent, shadowOf(publish).getResultCode(), null);
		// `mState` is read by reflection so the count is checked only after the pull-to-refresh
		// has returned to its done state; 7 rows then means the refresh did not add the new row a
		// second time.
		waitUntil("refresh", () -> sent("activity/list").size() == 2
				&& ReflectionHelpers.getField(all, "mState").equals(ReflectionHelpers.getStaticField(PullToRefreshListView.class, "STATE_DONE")));
		waitRows(all, 7);
		assertEquals("中秋赏月茶话会", text(row(all, 0), R.id.appointment_title));
	}

	@Test
	public void invitationFormChecksInOrder() {
		NeighborhoodPublishActivity publish = open(NeighborhoodPublishActivity.class, new Intent(app(), NeighborhoodPublishActivity.class));
		// Each step fixes one field and then clicks publish; the toast must name the next problem,
		// proving the checks run in this order. A zero id means picking the date instead of
		// typing, and the last step leaves the introduction too short.
		Object[][] steps = { { R.id.activity_title, "", R.string.activity_tips3 }, { R.id.activity_title, "赏月", R.string.activity_content_low1 },
				{ R.id.activity_title, "中秋赏月茶话会", R.string.activity_tips4 }, { 0, null, R.string.activity_tips5 },
				{ R.id.activity_address, "会所", R.string.activity_content_low2 }, { R.id.activity_address, "小区会所一楼", R.string.activity_tips6 },
				{ R.id.activity_partic_limit, "0", R.string.activity_tips7 }, { R.id.activity_partic_limit, "5", R.string.activity_tips8 },
				{ R.id.activity_introduction, "吃月饼", R.string.activity_content_low3 } };
		for (Object[] step : steps) {
			if ((Integer) step[0] != 0) {
				type(publish, (Integer) step[0], (String) step[1]);
			} else {
				pickDateTime(publish, 2030, 0, 5, 8, 30);
			}
			click(publish, R.id.navbar_top_textview_right);
			assertEquals(app().getString((Integer) step[2]), toast());
		}
		// After every refusal the form stays open, and no `activity/add` request was sent.
		assertFalse(publish.isFinishing());
		assertTrue(sent("activity/add").isEmpty());
	}

	@Test
	public void joinAndLeaveFromTheListFollowElsewhere() {
		NeighborhoodAppointmentActivity na = open(NeighborhoodAppointmentActivity.class, new Intent(app(), NeighborhoodAppointmentActivity.class));
		ListView all = (ListView) na.findViewById(R.id.appoint_all_listview);
		waitRows(all, 6);
		// Position 1 counts the list header, so this opens the first invitation, A2001.
		all.performItemClick(null, 1, 0);
		Intent intent = shadowOf(na).getNextStartedActivity();
		assertEquals(CommentType.Type_Lly, intent.getSerializableExtra("type"));
		HelpLLyDetailsActivity d = open(HelpLLyDetailsActivity.class, intent);
		assertEquals(app().getString(R.string.details_comment_com_title), text(d, R.id.navbar_top_titleview));
		assertEquals("周末社区羽毛球赛", text(d, R.id.header_invite_title));
		assertEquals("李阿姨", text(d, R.id.header_titleview));
		assertEquals(str(R.string.details_comment_join_num, "3"), text(d, R.id.header_num));
		assertEquals(app().getString(R.string.invite_participate_statu1), text(d, R.id.header_rightview));

		// Joining raises the count from 3 to 4 on screen and in the stub, and posts event 14 with
		// the activity id. That event refreshes row 0 of the list behind and notifies the
		// organiser with type 21.
		click(d, R.id.header_rightview);
		waitUntil("joined", () -> text(d, R.id.header_rightview).equals(app().getString(R.string.invite_participate_statu2)));
		assertEquals(str(R.string.details_comment_join_num, "4"), text(d, R.id.header_num));
		JsonObject a = stub.find("activities", "activityId", "A2001");
		assertEquals(4, a.get("partictCount").getAsInt());
		assertEquals("A2001", ((JSONObject) event(14)).optString("activityId"));
		// the list behind refreshes on event 14
		waitUntil("list refresh", () -> text(row(all, 0), R.id.appointment_num).equals(str(R.string.neighborhood_involved, "4")));
		JsonObject msg = last("notifies");
		assertEquals("10002", msg.get("customerId").getAsString());
		assertEquals("21", msg.get("notifyType").getAsString());

		// Leaving reverses all of this, and the count goes back to 3.
		click(d, R.id.header_rightview);
		waitUntil("left", () -> text(d, R.id.header_rightview).equals(app().getString(R.string.invite_participate_statu1)));
		assertEquals(str(R.string.details_comment_join_num, "3"), text(d, R.id.header_num));
		assertEquals(3, a.get("partictCount").getAsInt());
	}

	@Test
	public void joiningAFullInvitationIsRefused() {
		// full as the screen knows it: no call
		HelpLLyDetailsActivity full = details(CommentType.Type_Lly, "objectId", "A2002");
		waitUntil("details", () -> full.findViewById(R.id.header_rightview) != null);
		click(full, R.id.header_rightview);
		assertEquals(app().getString(R.string.invite_participate_full), toast());
		assertTrue(sent("activity/attend/add").isEmpty());

		// filled up by others since the screen opened: the service refuses
		HelpLLyDetailsActivity d = details(CommentType.Type_Lly, "objectId", "A2001");
		waitUntil("details", () -> d.findViewById(R.id.header_rightview) != null);
		// A2001 is filled in the stub after its screen loaded, so the screen still offers joining
		// and the service's refusal message is shown as the toast.
		stub.find("activities", "activityId", "A2001").addProperty("partictCount", 10);
		click(d, R.id.header_rightview);
		waitUntil("refusal", () -> "报名人数已满".equals(toast()));
		assertEquals(app().getString(R.string.invite_participate_statu1), text(d, R.id.header_rightview));
		// The activity row must not contain the quoted user id, so this user was not added as a
		// participant.
		assertFalse(stub.find("activities", "activityId", "A2001").toString().contains("\"10001\""));
	}

	@Test
	public void ownInvitationIsFinishedAndPastOnesAreDisabled() {
		// On one's own invitation the button ends the invitation: after the click it shows the
		// finished state, turns disabled, and the stub's `activityStatus` is "2".
		HelpLLyDetailsActivity own = details(CommentType.Type_Lly, "objectId", "A2003");
		waitUntil("details", () -> own.findViewById(R.id.header_rightview) != null);
		assertEquals(app().getString(R.string.invite_participate_statu4), text(own, R.id.header_rightview));
		click(own, R.id.header_rightview);
		waitUntil("finished", () -> text(own, R.id.header_rightview).equals(app().getString(R.string.invite_participate_statu3)));
		assertFalse(own.findViewById(R.id.header_rightview).isEnabled());
		assertEquals("2", stub.find("activities", "activityId", "A2003").get("activityStatus").getAsString());

		// A past invitation opens with the button already disabled.
		HelpLLyDetailsActivity past = details(CommentType.Type_Lly, "objectId", "A1004");
		waitUntil("details", () -> past.findViewById(R.id.header_rightview) != null);
		assertEquals(app().getString(R.string.invite_participate_statu5), text(past, R.id.header_rightview));
		assertFalse(past.findViewById(R.id.header_rightview).isEnabled());
	}

	@Test
	public void invitationCommentsPageBackAndAreSentFromTheInput() {
		JsonObject sample = stub.find("activityComments", "commentId", "1");
		// Twenty older copies plus the 2 seeded comments make 22; ids run from "90" to "919".
		addOld("activityComments", "commentId", "9", sample, 20);
		HelpLLyDetailsActivity d = details(CommentType.Type_Lly, "objectId", "A2001");
		ListView list = (ListView) d.findViewById(R.id.listview);
		waitUntil("comments", () -> list != null && list.getAdapter() != null);
		waitRows(list, 20);
		assertEquals(str(R.string.comment_reply, "小王", "几点开始？"), text(row(list, 0), R.id.listcell_titleview));
		scrollToEnd(list);
		row(list, 19); // the last row bound again (scrolled back to) while its next page is on its way
		waitRows(list, 22);
		JsonObject more = sent("activity/comment/list").get(1);
		assertEquals("-1", more.get("direction").getAsString());
		// Page one holds the 2 seeded comments plus "90" to "917", so the load-more asks for
		// comments older than "917".
		assertEquals("917", more.get("endId").getAsString());

		// A comment of 301 characters is refused with the "content too long" toast, and nothing is
		// sent.
		String tooLong = new String(new char[301]).replace('\0', '好');
		type(d, R.id.custom_edittext, tooLong);
		click(d, R.id.custom_sendview);
		assertEquals(app().getString(R.string.publish_content_up), toast());
		type(d, R.id.custom_edittext, "我带两副球拍");
		click(d, R.id.custom_sendview);
		waitRows(list, 23);
		assertEquals(str(R.string.comment_reply, "小王", "我带两副球拍"), text(row(list, 0), R.id.listcell_titleview));
		assertEquals(1, sent("activity/comment/add").size());
		// Sending adds the comment on top, raises the stub's comment count to 3, posts event 12
		// and notifies the organiser with type 22.
		assertEquals(3, stub.find("activities", "activityId", "A2001").get("commentCount").getAsInt());
		assertEquals("A2001", ((JSONObject) event(12)).optString("activityId"));
		JsonObject msg = last("notifies");
		assertEquals("10002", msg.get("customerId").getAsString());
		assertEquals("22", msg.get("notifyType").getAsString());
		// Exactly one older-page request was sent, even though row 19 was bound again while that
		// page was loading.
		assertEquals(1, calls("activity/comment/list", "direction", "-1"));
	}

	@Test
	public void onlyOnesOwnCommentIsDeletedAfterConfirm() {
		HelpLLyDetailsActivity d = details(CommentType.Type_Lly, "objectId", "A2001");
		ListView list = (ListView) d.findViewById(R.id.listview);
		waitUntil("comments", () -> list != null && list.getAdapter() != null && adapter(list).getCount() == 2);
		// Old dialogs are cleared first, so the null check below proves that this click opened
		// none.
		ShadowAlertDialog.reset();
		row(list, 1).findViewById(R.id.listcell_right_layout).performClick(); // 张师傅's
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		row(list, 0).findViewById(R.id.listcell_right_layout).performClick(); // one's own
		AlertDialog confirm = waitForDialog();
		assertEquals(app().getString(R.string.comment_detele), String.valueOf(shadowOf(confirm).getMessage()));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting one's own comment only flags it (`isDelete`) in the stub and lowers the comment
		// count to 1; the other comment stays.
		waitRows(list, 1);
		assertEquals(str(R.string.comment_reply, "张师傅", "算我一个"), text(row(list, 0), R.id.listcell_titleview));
		assertTrue(stub.find("activityComments", "commentId", "2").get("isDelete").getAsBoolean());
		assertFalse(stub.find("activityComments", "commentId", "1").get("isDelete").getAsBoolean());
		assertEquals(1, stub.find("activities", "activityId", "A2001").get("commentCount").getAsInt());
	}

	// ------------------------------------------------------------------ help requests

	@Test
	public void helpListsShowAllAndMinePageOlderAndRefreshAfterPublish() {
		// Eighteen older copies plus the seeded rows make 21: a first page of 20, then one more
		// row.
		addOld("favours", "favourId", "F9", stub.find("favours", "favourId", "F1007"), 18);
		GetHelpActivity gh = open(GetHelpActivity.class, new Intent(app(), GetHelpActivity.class));
		ListView all = (ListView) gh.findViewById(R.id.appoint_all_listview);
		waitRows(all, 20);
		View top = row(all, 0);
		assertEquals("李阿姨", text(top, R.id.user_name));
		assertEquals("谁家有打气筒借用一下", text(top, R.id.content));
		assertEquals(str(R.string.num_of_reply, "1"), text(top, R.id.reply_count));
		// a load-more that fails (the service out of reach): the refresh after it shows the first page once
		failLoadMoreOutOfReach(all);
		refresh((PullToRefreshListView) all);
		assertEquals(20, adapter(all).getCount());
		scrollToEnd(all);
		waitRows(all, 21);
		JsonObject more = sent("favour/list").get(2);
		assertEquals("-1", more.get("direction").getAsString());

		((TabBarView) gh.findViewById(R.id.main_tabbar)).getChildAt(1).performClick();
		ListView mine = (ListView) gh.findViewById(R.id.appoint_my_listview);
		waitRows(mine, 2);
		// The "mine" tab of help requests filters by this user as a commenter, not as a
		// participant.
		assertEquals("10001", sent("favour/list").get(3).get("commentCustomerId").getAsString());

		click(gh, R.id.add);
		Intent intent = shadowOf(gh).getNextStartedActivityForResult().intent;
		// The shared publish screen is opened with the help-request type, and its result makes the
		// list refresh with the new request on top.
		assertEquals(PublicType.Type_GetHelp, intent.getSerializableExtra("type"));
		PublishActivity publish = open(PublishActivity.class, intent);
		type(publish, R.id.public_editview, "谁能帮忙收一下快递");
		click(publish, R.id.navbar_top_textview_right);
		waitUntil("publish to finish", publish::isFinishing);
		shadowOf(gh).receiveResult(intent, shadowOf(publish).getResultCode(), null);
		waitUntil("refreshed", () -> "谁能帮忙收一下快递".equals(text(row(all, 0), R.id.content)));
	}

	@Test
	public void helpCommentFromThePopupIsPrivateWithACameraPicture() throws Exception {
		HelpLLyDetailsActivity d = details(CommentType.Type_Help, "objectId", "F1007");
		ListView list = (ListView) d.findViewById(R.id.listview);
		// The list shows one comment, although the request's comment count becomes 3 after one
		// more; the private comment counted is hidden from this user.
		waitUntil("comments", () -> list != null && list.getAdapter() != null && adapter(list).getCount() == 1);
		// 陈先生's private comment is for the author only
		assertEquals(str(R.string.comment_reply, "李阿姨", "可以先找物业报修"), text(row(list, 0), R.id.listcell_titleview));
		assertEquals(app().getString(R.string.details_comment_title), text(d, R.id.navbar_top_titleview));
		assertTrue(d.findViewById(R.id.custom_special).isShown());

		// The keyboard must be up before the popup opens, or it would close again at once.
		keyboardUp(d);
		click(d, R.id.custom_special_hinttext);
		View pop = shadowOf(app()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.popup_helpdetails_oplayout).performClick();
		pop.findViewById(R.id.popup_helpdetails_opcamera).performClick();
		Intent camera = shadowOf(d).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		// The parent directories are created because the camera output path may not exist yet;
		// ImageIO writes a 640x480 JPEG there.
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
		waitUntil("picture", () -> pop.findViewById(R.id.popup_helpdetails_imageviewlayout).getVisibility() == View.VISIBLE);

		String tooLong = new String(new char[301]).replace('\0', '帮');
		((TextView) pop.findViewById(R.id.popup_helpdetails_edittext)).setText(tooLong);
		pop.findViewById(R.id.popup_helpdetails_sendview).performClick();
		assertEquals(app().getString(R.string.publish_content_up), toast());
		((TextView) pop.findViewById(R.id.popup_helpdetails_edittext)).setText("我认识一个师傅");
		pop.findViewById(R.id.popup_helpdetails_sendview).performClick();
		waitRows(list, 2);
		JsonObject c = last("favourComments");
		assertEquals("我认识一个师傅", c.get("comment").getAsString());
		// A comment sent from the popup is private and carries the uploaded picture's URL.
		assertTrue(c.get("isPrivate").getAsBoolean());
		assertTrue(c.get("picUrl").getAsString(), c.get("picUrl").getAsString().contains("_"));
		assertEquals(str(R.string.comment_reply, "小王", "我认识一个师傅"), text(row(list, 0), R.id.listcell_titleview));
		assertEquals(3, stub.find("favours", "favourId", "F1007").get("commentCount").getAsInt());
		assertEquals("F1007", ((JSONObject) event(13)).optString("favourId"));
		JsonObject msg = last("notifies");
		assertEquals("10003", msg.get("customerId").getAsString());
		// The help request's author is notified with type 3, and event 13 carries the favour id.
		assertEquals("3", msg.get("notifyType").getAsString());

		// the picture removed, the next comment carries none
		click(d, R.id.custom_special_hinttext);
		// Removing the picture in the popup makes the next comment's `picUrl` empty.
		pop.findViewById(R.id.popup_helpdetails_imageviewx).performClick();
		((TextView) pop.findViewById(R.id.popup_helpdetails_edittext)).setText("师傅电话我发群里了");
		pop.findViewById(R.id.popup_helpdetails_sendview).performClick();
		waitRows(list, 3);
		assertEquals("师傅电话我发群里了", last("favourComments").get("comment").getAsString());
		assertEquals("", last("favourComments").get("picUrl").getAsString());
	}

	@Test
	public void listErrorIsShown() {
		// Every list request fails, so the service's message is shown as a toast and the list
		// stays empty.
		stub.route("favour/list", true, call -> ServiceStub.error(1, "服务器繁忙"));
		GetHelpActivity gh = open(GetHelpActivity.class, new Intent(app(), GetHelpActivity.class));
		waitUntil("error", () -> "服务器繁忙".equals(toast()));
		assertEquals(0, adapter((ListView) gh.findViewById(R.id.appoint_all_listview)).getCount());
	}
}
