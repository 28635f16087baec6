/*
 * Exercises the post details screen, the comment list screen, and user and label feeds against the
 * service stub, checking both what the screens show and what the stub stored or was asked. Each
 * test logs in as the seed user, launches a screen, and polls with waitUntil on row counts, since
 * answers land through the main looper. Rows are read by binding them through the list's adapter
 * and taking the bound JSON from the row tag's mJSObj field.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrerio.db.DBManager;
import com.ralrerio.layout.ConsumeTextView;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.StaticGridView;

/** Post details and comments, the comment list, a user's or a label's feed, emoji, the picture viewer. */
public class DetailsTest extends AppTestBase {

	/**
	 * Closes the database connection after each test; the base class clears the database
	 * singletons before the next test, so each test opens its own.
	 */
	@After
	public void closeDb() {
		DBManager.getInstance().closeSQLiteDatabase();
	}

	// ------------------------------------------------------------------ helpers

	private static Object field(Object o, String name) {
		// Only fields declared on the object's own class are found, not inherited ones. Any
		// reflection failure becomes a RuntimeException, so the test fails at once.
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static ListView list(Activity a) {
		// The details screen's list and the pull-to-refresh lists use different ids; whichever
		// exists is used.
		View v = a.findViewById(R.id.listview);
		return (ListView) (v != null ? v : a.findViewById(R.id.pullto_listview));
	}

	private static int rows(Activity a) {
		ListView l = list(a);
		// Yields 0 before the list or its adapter exists, so wait conditions can poll a screen
		// that is still loading. Header and footer rows are not counted.
		return l == null || l.getAdapter() == null ? 0 : l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** Binds row i as the list does when it scrolls there. */
	private static View row(Activity a, int i) {
		ListView l = list(a);
		// The list's adapter counts header rows, so the data index is shifted by the header count.
		// Binding the last rows is what asks for the next comment page.
		return l.getAdapter().getView(l.getHeaderViewsCount() + i, null, l);
	}

	private static JSONObject comment(Activity a, int i) {
		// The row's tag holds a holder whose mJSObj field is the JSON the row was bound to.
		return (JSONObject) field(row(a, i).getTag(), "mJSObj");
	}

	private static String rowText(Activity a, int i) {
		return ((TextView) row(a, i).findViewById(R.id.listcell_titleview)).getText().toString();
	}

	private JsonObject stored(String commentId) {
		// Deleted comments stay in the stub's list, so they are found here too.
		return stub.find("newsfeedComments", "commentId", commentId);
	}

	private int count(String newsfeedId) {
		return stub.find("newsfeeds", "newsfeedId", newsfeedId).get("commentCount").getAsInt();
	}

	private NewsfeedDetailsActivity openDetailsById(String newsfeedId, int comments) {
		loginAsSeedUser();
		Intent intent = new Intent(app(), NewsfeedDetailsActivity.class).putExtra("newsfeedId", newsfeedId);
		// The wait also needs the exact comment row count and a screen that has not finished, so
		// the test cannot go on while rows are still arriving or after the screen closed itself.
		NewsfeedDetailsActivity d = launch(NewsfeedDetailsActivity.class, intent);
		// the post's header, then its comment page: the header's progress bar goes once the comments answer
		waitUntil("the post and its comments", () -> d.findViewById(R.id.list_titleview) != null
				&& d.findViewById(R.id.group_progressbar).getVisibility() == View.GONE && rows(d) == comments && !d.isFinishing());
		return d;
	}

	/** The showing question dialog (not the loading one), or null. */
	private static AlertDialog asked() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		return a != null && a.isShowing() && !(a instanceof ProgressDialog) ? a : null;
	}

	private static EditText input(Activity a) {
		return (EditText) a.findViewById(R.id.custom_edittext);
	}

	private static void send(Activity a, String text) {
		input(a).setText(text);
		a.findViewById(R.id.custom_sendview).performClick();
	}

	/** Adds n comments of user 10002 to a post, older than the seed ones. */
	private void addComments(String newsfeedId, int n) {
		for (int i = 0; i < n; i++) {
			JsonObject c = new JsonObject();
			// Ids run from T0 to T(n-1), and each createTime is 1000 lower than the one before, so
			// T0 is the newest and later ids sit further down.
			c.addProperty("commentId", "T" + i);
			c.addProperty("newsfeedId", newsfeedId);
			c.addProperty("customerId", "10002");
			c.addProperty("comment", "第" + i + "条");
			c.addProperty("createTime", String.valueOf(20240520180000000L - i * 1000));
			stub.list("newsfeedComments").add(c);
		}
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void commentFromFeedRowShowsOnTopAndRaisesHomeCount() {
		// loginAsSeedUser keeps the main screen's intent aside, so nextStarted here returns it
		// instead of waiting.
		Intent next = nextStarted(loginAsSeedUser());
		MainActivity main = launch(MainActivity.class, next);
		ListView feed = (ListView) main.findViewById(R.id.pullto_listview);
		waitUntil("the home feed", () -> feed.getAdapter() != null && feed.getCount() > 4);
		int at = -1;
		// Positions here are the wrapping adapter's, header rows included; the last row showing
		// post 1003 is kept.
		for (int i = feed.getHeaderViewsCount(); i < feed.getCount() - feed.getFooterViewsCount(); i++) {
			if ("1003".equals(((JSONObject) field(feed.getAdapter().getView(i, null, feed).getTag(), "mJSObj")).optString("newsfeedId"))) {
				at = i;
			}
		}
		View feedRow = feed.getAdapter().getView(at, null, feed);
		feedRow.findViewById(R.id.list_comment).performClick();
		NewsfeedDetailsActivity d = launch(NewsfeedDetailsActivity.class, nextStarted(main));
		waitUntil("the comments", () -> rows(d) == 2);
		assertEquals("张师傅", ((TextView) d.findViewById(R.id.list_titleview)).getText().toString());
		assertEquals("小王回复李阿姨：算我一个", rowText(d, 0));

		d.onBtnAddClick(d.findViewById(R.id.add));
		send(d, "周六见");
		waitUntil("the new comment", () -> rows(d) == 3);
		// New comments go on top, so row 0 is the one just sent.
		assertEquals("小王：周六见", rowText(d, 0));
		JsonObject c = stored(comment(d, 0).optString("commentId"));
		assertEquals("周六见", c.get("comment").getAsString());
		assertEquals("10001", c.get("customerId").getAsString());
		// The post's stored commentCount went from 2 to 3.
		assertEquals(3, count("1003"));
		assertEquals("11", last("notifies").get("notifyType").getAsString());
		assertEquals("10003", last("notifies").get("customerId").getAsString());
		assertEquals("", input(d).getText().toString());

		// Binding the home feed row again shows the new count, so the details screen also updated
		// the feed's own data.
		View again = feed.getAdapter().getView(at, null, feed);
		assertEquals("3", ((TextView) again.findViewById(R.id.list_comment_count)).getText().toString());
	}

	@Test
	public void detailsByIdShowPostPicturesAndAuthorFeed() {
		NewsfeedDetailsActivity d = openDetailsById("1013", 0);
		assertEquals("小王", ((TextView) d.findViewById(R.id.list_titleview)).getText().toString());
		// Opening by id fetches the post exactly once.
		assertEquals(1, calls("newsfeed/get", null, null));
		StaticGridView grid = (StaticGridView) d.findViewById(R.id.list_gridView);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(3, grid.getAdapter().getCount());

		View cell = grid.getAdapter().getView(1, null, grid);
		// Tapping the second picture opens the viewer popup on page 1 of all three.
		grid.performItemClick(cell, 1, 1);
		PopupWindow viewer = shadowOf(app()).getLatestPopupWindow();
		assertNotNull(viewer);
		assertTrue(viewer.isShowing());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.getContentView().findViewById(R.id.photoview_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		viewer.dismiss();

		// Tapping the author's avatar opens that author's own feed, where every post must be by
		// 10001.
		d.findViewById(R.id.list_left_layout_imageview).performClick();
		Intent userFeed = nextStarted(d);
		assertEquals(UserNewsfeedActivity.class.getName(), userFeed.getComponent().getClassName());
		UserNewsfeedActivity u = launch(UserNewsfeedActivity.class, userFeed);
		assertEquals("小王", ((TextView) u.findViewById(R.id.navbar_top_titleview)).getText().toString());
		waitUntil("the user's posts", () -> rows(u) > 0);
		for (int i = 0; i < rows(u); i++) {
			assertEquals("10001", ((JSONObject) field(row(u, i).getTag(), "mJSObj")).optString("publishUserId"));
		}
	}

	@Test
	public void replyCarriesCommentedIdAndOnlyOwnCommentDeletes() {
		NewsfeedDetailsActivity d = openDetailsById("1003", 2);
		// another's comment: no delete offered, the input becomes a reply
		row(d, 1).findViewById(R.id.listcell_right_layout).performClick();
		waitUntil("the reply hint", () -> "回复李阿姨：".equals(String.valueOf(input(d).getHint())));
		assertNull(asked());
		send(d, "几点？");
		waitUntil("the reply", () -> rows(d) == 3);
		assertEquals("小王回复李阿姨：几点？", rowText(d, 0));
		JsonObject reply = stored(comment(d, 0).optString("commentId"));
		// The reply stores the id of the comment it answers.
		assertEquals("NC2", reply.get("commentedId").getAsString());
		assertEquals("13", last("notifies").get("notifyType").getAsString());
		assertEquals("10002", last("notifies").get("customerId").getAsString());

		// one's own comment: asked, then deleted
		String mine = comment(d, 1).optString("commentId");
		row(d, 1).findViewById(R.id.listcell_right_layout).performClick();
		waitUntil("the question", () -> asked() != null);
		asked().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the row to go", () -> rows(d) == 2);
		// Deleting only flags the stored comment: the post count drops from 3 to 2, and the
		// answered comment NC2 stays undeleted.
		assertTrue(stored(mine).get("isDelete").getAsBoolean());
		assertEquals(2, count("1003"));
		assertFalse(stored("NC2").has("isDelete") && stored("NC2").get("isDelete").getAsBoolean());
		// the next comment is no reply to the deleted one
		send(d, "好的");
		waitUntil("the comment", () -> rows(d) == 3);
		assertEquals("小王：好的", rowText(d, 0));
	}

	@Test
	public void sameNamedCommentersEachOpenTheirOwnFeed() {
		// the seed user is called 李阿姨 too, and comments after 10002
		stub.accountById("10001").addProperty("nickName", "李阿姨");
		addComments("1005", 1);
		// T0 is by 10002; a copy named T9 by the seed user gets a later createTime, so it sorts
		// first.
		JsonObject mine = stored("T0").deepCopy();
		mine.addProperty("commentId", "T9");
		mine.addProperty("customerId", "10001");
		mine.addProperty("createTime", "20240520190000000");
		stub.list("newsfeedComments").add(mine);
		NewsfeedDetailsActivity d = openDetailsById("1005", 2);
		TextView first = (TextView) row(d, 0).findViewById(R.id.listcell_titleview);
		// The second row is bound before the click, so the first row's name span must still lead
		// to its own commenter afterwards.
		row(d, 1);
		((Spanned) first.getText()).getSpans(0, 3, ClickableSpan.class)[0].onClick(first);
		// The span over the first three characters opens the feed of 10001, the seed user, not
		// that of the other commenter with the same name.
		assertEquals("10001", nextStarted(d).getStringExtra("customerId"));
	}

	@Test
	public void commentPagesStopAtTheEnd() {
		// 22 comments make a first page of 20 and a second page of 2.
		addComments("1005", 22);
		NewsfeedDetailsActivity d = openDetailsById("1005", 20);
		// Binding the last row of the first page asks for the next page.
		row(d, 19);
		row(d, 19); // bound again before the page comes: no second call
		waitUntil("the second page", () -> rows(d) == 22);
		assertEquals("第21条", rowText(d, 21).replace("李阿姨：", ""));
		row(d, 21); // the footer is gone after a short page: no further call
		// A condition that always holds just runs the main looper once, so any call the last bind
		// started reaches the stub before the calls are counted.
		waitUntil("idle", () -> true);
		assertEquals(2, calls("newsfeedComment/list", null, null));

		addComments("1009", 24);
		NewsfeedDetailsActivity e = launch(NewsfeedDetailsActivity.class,
				new Intent(app(), NewsfeedDetailsActivity.class).putExtra("newsfeedId", "1009"));
		waitUntil("the first page", () -> rows(e) == 20);
		row(e, 19);
		waitUntil("the second page", () -> rows(e) == 24);
		row(e, 23);
		// On post 1009, binding the last row after the second page ends with the no-data toast and
		// no rows added.
		waitUntil("the end", () -> str(R.string.data_null).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(24, rows(e));
	}

	@Test
	public void commentListCountsInItsTitle() {
		loginAsSeedUser();
		// The title count starts from the commentCount extra, then follows adds and deletes.
		Intent intent = new Intent(app(), NewfeedCommentActivity.class).putExtra("newsfeedId", "1003").putExtra("commentCount", "2");
		NewfeedCommentActivity c = launch(NewfeedCommentActivity.class, intent);
		TextView title = (TextView) c.findViewById(R.id.navbar_top_titleview);
		assertEquals("评论(2)", title.getText().toString());
		waitUntil("the comments", () -> rows(c) == 2);

		c.onBtnAddClick(c.findViewById(R.id.add));
		send(c, "我也去");
		waitUntil("the new comment", () -> rows(c) == 3);
		assertEquals("小王：我也去", rowText(c, 0));
		assertEquals("评论(3)", title.getText().toString());

		// the own comment just added, then the own seed reply: both on top in turn
		for (int left = 2; left >= 1; left--) {
			// Each pass deletes the top row, which is the seed user's own in both passes; the
			// title and the stored count drop with it, first to 2, then to 1.
			row(c, 0).findViewById(R.id.listcell_right_layout).performClick();
			waitUntil("the question", () -> asked() != null);
			asked().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final int n = left;
			waitUntil("the row to go", () -> rows(c) == n);
			assertEquals("评论(" + n + ")", title.getText().toString());
			assertEquals(n, count("1003"));
		}
		send(c, "好的"); // no reply to the deleted one
		waitUntil("the comment", () -> rows(c) == 2);
		assertEquals("小王：好的", rowText(c, 0));

		((PullToRefreshListView) list(c)).startRefresh();
		// The refresh counts as done once a second list call has gone out and the list's mState
		// equals its STATE_DONE; only then are rows counted.
		waitUntil("the refresh", () -> calls("newsfeedComment/list", null, null) == 2
				&& ReflectionHelpers.getField(list(c), "mState").equals(ReflectionHelpers.getStaticField(PullToRefreshListView.class, "STATE_DONE")));
		waitUntil("the rows", () -> rows(c) == 2);
	}

	@Test
	public void refreshAfterAFailedCommentPageShowsEachCommentOnce() {
		// The post has no seeded comments, so the list holds exactly these eight. After a failed
		// load-more and a pull to refresh, each must still show once.
		addComments("1005", 8);
		loginAsSeedUser();
		NewfeedCommentActivity c = launch(NewfeedCommentActivity.class, new Intent(app(), NewfeedCommentActivity.class)
				.putExtra("newsfeedId", "1005").putExtra("commentCount", "8"));
		waitUntil("the comments", () -> rows(c) == 8);
		failPageThenRefresh("newsfeedComment/list", (PullToRefreshListView) list(c));
		assertEquals(8, rows(c));
	}

	/** Scrolls a feed to its end; every post shows once and the count is as expected. */
	private void pageToEndOnce(Activity a, int expected) {
		// Only older-page requests, sent with direction -1, are counted, taken before scrolling.
		int before = calls("newsfeed/list", "direction", "-1");
		scrollToEnd(list(a));
		// The wait also needs the list's mIsRemoring flag to be false again before rows are
		// counted.
		waitUntil("the next page", () -> calls("newsfeed/list", "direction", "-1") > before
				&& !(Boolean) org.robolectric.util.ReflectionHelpers.getField(list(a), "mIsRemoring"));
		assertEquals(expected, rows(a));
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (int i = 0; i < rows(a); i++) {
			assertTrue("shown twice at " + i, seen.add(((JSONObject) field(row(a, i).getTag(), "mJSObj")).optString("newsfeedId")));
		}
	}

	@Test
	public void userAndLabelFeedsPageAfterTheHomeFeedWithoutRepeats() {
		// Five copies of post 1001, with ids 20 to 24, are added to the stored feed.
		for (int i = 0; i < 5; i++) {
			JsonObject p = stub.find("newsfeeds", "newsfeedId", "1001").deepCopy();
			p.addProperty("newsfeedId", "2" + i);
			p.addProperty("createTime", "2024050100000000" + i);
			p.addProperty("updateTime", "2024050100000000" + i);
			stub.list("newsfeeds").add(p);
		}
		// the home feed's first page is in the local store when the other feeds open
		MainActivity main = launch(MainActivity.class, nextStarted(loginAsSeedUser()));
		waitUntil("the home feed", () -> rows(main) == 20);
		row(main, 0).findViewById(R.id.list_left_layout_imageview).performClick();
		UserNewsfeedActivity user = launch(UserNewsfeedActivity.class, nextStarted(main));
		waitUntil("the user's first page", () -> rows(user) == 11);
		pageToEndOnce(user, 11); // 1001 .. 1021 and the five older ones, each once
		for (int i = 0; i < rows(user); i++) {
			assertEquals("10001", ((JSONObject) field(row(user, i).getTag(), "mJSObj")).optString("publishUserId"));
		}

		// A label feed is the same screen opened with isLabel and a category, here 1.
		Intent intent = new Intent(app(), UserNewsfeedActivity.class).putExtra("title", "新鲜事")
				.putExtra("isUserNewsfeed", true).putExtra("isLabel", true).putExtra("category", "1");
		UserNewsfeedActivity u = launch(UserNewsfeedActivity.class, intent);
		waitUntil("the first page", () -> rows(u) == 19); // 20 less the deleted 1022
		for (int i = 0; i < 19; i++) {
			assertEquals("1", ((JSONObject) field(row(u, i).getTag(), "mJSObj")).optString("category"));
		}
		pageToEndOnce(u, 24);
		// The last request the stub saw is the load-more, and it must carry the category along
		// with direction -1.
		JsonObject more = stub.requests.get(stub.requests.size() - 1).getAsJsonObject("params");
		assertEquals("-1", more.get("direction").getAsString());
		assertEquals("1", more.get("category").getAsString());
	}

	@Test
	public void emojiSurvivesTheRoundTrip() {
		NewsfeedDetailsActivity d = openDetailsById("1002", 1);
		d.findViewById(R.id.custom_emojiview).performClick();
		View panel = d.findViewById(R.id.custom_emoji_layout);
		waitUntil("the emoji panel", () -> panel.getVisibility() == View.VISIBLE);
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) panel.findViewById(R.id.viewpager);
		assertEquals(4, pages.getAdapter().getCount());
		GridView first = (GridView) pages.getChildAt(0);
		input(d).setText("好");
		// The cursor is put after the first character, so the emoji's text name lands there.
		input(d).setSelection(1);
		first.performItemClick(first.getAdapter().getView(0, null, first), 0, 0);
		assertEquals("好emoji_1f600", input(d).getText().toString());

		d.findViewById(R.id.custom_sendview).performClick();
		waitUntil("the new comment", () -> rows(d) == 2);
		JsonObject c = stored(comment(d, 0).optString("commentId"));
		// The stored comment holds the emoji as a character, not its text name, and the row turns
		// it back into a single image span named after it.
		assertEquals("好\uD83D\uDE00", c.get("comment").getAsString());
		Spanned shown = (Spanned) ((ConsumeTextView) row(d, 0).findViewById(R.id.listcell_titleview)).getText();
		ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertEquals("emoji_1f600", images[0].getSource());
	}

	// ------------------------------------------------------------------ rules and errors

	@Test
	public void blankLongAndFailedCommentsAreNotStored() {
		NewsfeedDetailsActivity d = openDetailsById("1002", 1);
		input(d).setText("   ");
		assertFalse(d.findViewById(R.id.custom_sendview).isEnabled());

		StringBuilder longText = new StringBuilder();
		// 301 characters are refused on the device with a toast, before any call.
		for (int i = 0; i < 301; i++) longText.append('字');
		send(d, longText.toString());
		assertEquals(str(R.string.publish_content_up), ShadowToast.getTextOfLatestToast());

		// Flagging the post deleted in the stub makes the send fail with a service error. No row
		// is added, and the post still has one stored comment.
		stub.find("newsfeeds", "newsfeedId", "1002").addProperty("isDelete", true);
		send(d, "还在吗");
		waitUntil("the error", () -> "该动态不存在或已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(d));
		int stored = 0;
		for (JsonElement e : stub.list("newsfeedComments")) {
			if ("1002".equals(e.getAsJsonObject().get("newsfeedId").getAsString())) stored++;
		}
		assertEquals(1, stored);
	}
}
