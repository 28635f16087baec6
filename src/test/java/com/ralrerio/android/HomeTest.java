/*
 * Drives the main screen and home feed under Robolectric against the ServiceStub HTTP service
 * seeded by AppTestBase. Each test starts through openMain, which logs in the seed user, launches
 * the MainActivity intent that login started and blocks until the first feed page is bound. The
 * static helpers read the PullToRefreshListView by data position, skipping header and footer
 * views, and reach each row's bound JSON through its tag. Assertions combine view state, the
 * intents a click starts, and the stub's recorded requests and stored records. Several tests
 * change the stub's data, the default time zone or connectivity before or during their run.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrerio.layout.ExpandView;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.model.CommentType;
import com.ralrerio.model.PublicType;
import com.ralrerio.stub.ServiceStub;
import com.util.AutoGallery;
import com.util.TabBarView;
import com.util.Utils;

/** Main screen (tabs, property switch, badge, exit) and the home feed, against the stand-in. */
public class HomeTest extends AppTestBase {

	/**
	 * Login must hand off to MainActivity; the feed loads asynchronously, so waiting for rows > 0
	 * makes every test start with the first page already in the adapter.
	 */
	private MainActivity openMain() {
		Intent next = nextStarted(loginAsSeedUser());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = launch(MainActivity.class, next);
		waitUntil("the first feed page", () -> rows(main) > 0);
		return main;
	}

	private static PullToRefreshListView list(MainActivity main) {
		return (PullToRefreshListView) main.findViewById(R.id.pullto_listview);
	}

	/**
	 * Returns 0 while the list view is not yet inflated, so waitUntil predicates can poll it
	 * early; otherwise it counts data rows only, e.g. 22 adapter items with one header and one
	 * footer give 20.
	 */
	private static int rows(MainActivity main) {
		ListView list = list(main);
		return list == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The feed item shown at index i (as the list binds it). */
	private static JSONObject item(MainActivity main, int i) {
		// The row's tag is a view holder whose mJSObj field holds the bound item, read by
		// reflection because the holder exposes no accessor here.
		return ReflectionHelpers.getField(row(main, i).getTag(), "mJSObj");
	}

	private static View row(MainActivity main, int i) {
		ListView list = list(main);
		// Adapter positions count header views first, so data index i is shifted by the header
		// count; with a null convertView a new row is built on every call, so two calls for the
		// same i return different views.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.topnavbar_center_layout_text)).getText().toString();
	}

	@Test
	public void mainScreenShowsTabsBadgeAndAsksBeforeExit() {
		// One unread notify of type 11 for customer 10001 is seeded before opening, and the test
		// expects it to surface as a badge on tab 4 only, with tab 0 left without a count.
		JsonObject msg = new JsonObject();
		msg.addProperty("customerId", "10001");
		msg.addProperty("notifyType", "11");
		msg.addProperty("isRead", false);
		stub.list("notifies").add(msg);
		MainActivity main = openMain();

		// The title is the seed user's current property.
		assertEquals("阳光花园1栋1单元101室", title(main));
		TabBarView tabs = (TabBarView) main.findViewById(R.id.layout_tabbar);
		assertEquals(5, tabs.getChildCount());
		assertTrue(main.mCurrentFragment instanceof FragmentHomepage);
		waitUntil("the me-tab badge", () -> tabs.getChildAt(4).findViewById(R.id.textview_count).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tabs.getChildAt(0).findViewById(R.id.textview_count).getVisibility());

		// Tabs 1, 3 and 4 each replace mCurrentFragment; the market tab also shows the right nav
		// text, and the me tab swaps the centre layout for plain centre text.
		tabs.getChildAt(1).performClick();
		assertTrue(main.mCurrentFragment instanceof FragmentSteward);
		tabs.getChildAt(3).performClick();
		assertTrue(main.mCurrentFragment instanceof FragmentMarket);
		assertEquals(View.VISIBLE, main.findViewById(R.id.topnavbar_right_text).getVisibility());
		tabs.getChildAt(4).performClick();
		assertTrue(main.mCurrentFragment instanceof FragmentMypron);
		assertEquals(View.VISIBLE, main.findViewById(R.id.topnavbar_center_text).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.topnavbar_center_layout).getVisibility());

		// the centre tab keeps the current tab and offers camera or album
		tabs.getChildAt(2).performClick();
		assertTrue(main.mCurrentFragment instanceof FragmentMypron);
		assertEquals(app().getString(R.string.centertab_notify), ShadowToast.getTextOfLatestToast());
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.popup_left).performClick();
		// The popup's left entry starts an image-capture intent, while a long press on the centre
		// tab skips the popup and opens PublishActivity for plain text.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(main).getAction());
		tabs.getChildAt(2).performLongClick();
		Intent publish = nextStarted(main);
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals(PublicType.Type_PlainText, publish.getSerializableExtra("type"));

		// A back key release shows the confirm-exit dialog and leaves the activity running until
		// the user answers.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.confirm_exit), String.valueOf(shadowOf(dialog).getTitle()));
		assertFalse(main.isFinishing());
	}

	@Test
	public void homeFeedShowsEstateBannersIconsAndPostsThatOpenTheirScreens() throws Exception {
		MainActivity main = openMain();
		// calls counts the stub's recorded requests to a path whose body has the given field
		// value; opening must send exactly one preferences request for estate 501 and one
		// newest-first (direction 1) feed request.
		assertEquals(1, calls("home/preferences", "commId", "501"));
		assertEquals(1, calls("newsfeed/list", "direction", "1"));
		// The first page is 20 rows, every one from the current estate, newest id 1001 first.
		assertEquals(20, rows(main));
		for (int i = 0; i < 20; i++) {
			assertEquals("501", item(main, i).optString("commId"));
		}
		assertEquals("1001", item(main, 0).optString("newsfeedId"));

		// banner: its page with the token
		AutoGallery gallery = (AutoGallery) main.findViewById(R.id.gallery);
		// One page-guide dot per banner, three for estate 501; clicking gallery position 1 opens
		// the second banner with from=home and the session token appended, titled from the banner.
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.pageguide)).getChildCount());
		gallery.performItemClick(null, 1, 0);
		Intent web = nextStarted(main);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith("http://www.community.example/stub/page/banner_501_2.html?from=home&token="));
		assertEquals("停水通知", web.getStringExtra("title"));

		// entrance icons: the first row holds three and the toggle
		android.widget.GridView firstRow = (android.widget.GridView) ((ExpandView) main.findViewById(R.id.expandview)).getChildAt(0);
		// Four grid items: three entrance icons and the expand toggle; icon 0 opens RepairActivity
		// with its label as title.
		assertEquals(4, firstRow.getAdapter().getCount());
		firstRow.performItemClick(null, 0, 0);
		Intent repair = nextStarted(main);
		assertEquals(RepairActivity.class.getName(), repair.getComponent().getClassName());
		assertEquals("报修", repair.getStringExtra("title"));

		// a post opens its details, an invitation its details, an avatar the user's feed
		ListView list = list(main);
		// The click position adds the header count so it addresses data row 0, whose newsfeedId is
		// passed to the details screen.
		list.performItemClick(row(main, 0), list.getHeaderViewsCount(), 0);
		Intent details = nextStarted(main);
		assertEquals(NewsfeedDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1001", details.getStringExtra("newsfeedId"));
		// Row 3 is an invitation (category 2); its content layout opens HelpLLyDetailsActivity
		// with type Lly and the item's JSON in the data extra, whose objId is checked.
		JSONObject invite = item(main, 3);
		assertEquals("2", invite.optString("category"));
		row(main, 3).findViewById(R.id.listinvite_contentlayout).performClick();
		Intent lly = nextStarted(main);
		assertEquals(HelpLLyDetailsActivity.class.getName(), lly.getComponent().getClassName());
		assertEquals(CommentType.Type_Lly, lly.getSerializableExtra("type"));
		assertEquals("A1004", new JSONObject(lly.getStringExtra("data")).optString("objId"));
		// Row 6's help content layout opens the same details flow with type Help, and row 1's
		// avatar opens that author's own feed.
		row(main, 6).findViewById(R.id.listhelp_contentlayout).performClick();
		assertEquals(CommentType.Type_Help, nextStarted(main).getSerializableExtra("type"));
		row(main, 1).findViewById(R.id.list_left_layout_imageview).performClick();
		Intent user = nextStarted(main);
		assertEquals(UserNewsfeedActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("10002", user.getStringExtra("customerId"));
	}

	@Test
	public void postTimesCountDaysFromLocalMidnight() {
		// before noon UTC, a post just before the last UTC midnight is from this morning at GMT+8;
		// after noon, a post at 23:30 the evening before at GMT-8 is from yesterday, the same UTC day
		long day = 86400000L, now = System.currentTimeMillis(), midnight = now - now % day;
		boolean pm = now - midnight >= day / 2;
		TimeZone zone = TimeZone.getDefault();
		// Utils keeps its date parser per thread in dateFormater2; removing it after changing the
		// default zone forces a new parser in that zone, and the finally block removes it again so
		// later tests build one in the restored zone.
		ThreadLocal<?> parser = ReflectionHelpers.getStaticField(Utils.class, "dateFormater2");
		TimeZone.setDefault(TimeZone.getTimeZone(pm ? "GMT-8" : "GMT+8"));
		parser.remove();
		try {
			// Post 1001's createTime is rewritten in the stub in the yyyyMMddHHmmssSSS form the
			// feed carries, formatted in the shifted default zone.
			stub.find("newsfeeds", "newsfeedId", "1001").addProperty("createTime", new SimpleDateFormat(
					"yyyyMMddHHmmssSSS").format(new Date(pm ? midnight + 27000000 : midnight - 1800000)));
			String date = text(row(openMain(), 0), R.id.list_date);
			// The row's date text is the failure message; it must equal time_yestoday exactly when
			// pm is true.
			assertEquals(date, pm, str(R.string.time_yestoday).equals(date));
		} finally {
			TimeZone.setDefault(zone);
			parser.remove();
		}
	}

	@Test
	public void loadMoreShowsOlderPageWithoutDeletedPostsAndStopsAtTheEnd() {
		MainActivity main = openMain();
		PullToRefreshListView list = list(main);
		scrollToEnd(list);
		// Scrolling to the end requests the next page from the last shown id (endId 1020); the
		// second page adds 3 rows for 23 in all, 1022 never appears and 1024 ends the list.
		waitUntil("the second page", () -> rows(main) > 20);
		assertEquals(1, calls("newsfeed/list", "endId", "1020"));
		assertEquals(23, rows(main));
		for (int i = 0; i < rows(main); i++) {
			assertFalse("1022".equals(item(main, i).optString("newsfeedId")));
		}
		assertEquals("1024", item(main, 22).optString("newsfeedId"));

		// A load-more from 1024 returns nothing; after that the footer image or its parent is
		// hidden, and a further scroll must send no request, so older-page (direction -1) calls
		// stay at 2 and rows at 23.
		scrollToEnd(list);
		waitUntil("the empty page", () -> calls("newsfeed/list", "endId", "1024") == 1);
		waitUntil("load-more to end", () -> main.findViewById(R.id.pullto_footer_img).getVisibility() == View.GONE
				|| ((View) main.findViewById(R.id.pullto_footer_img).getParent()).getVisibility() == View.GONE);
		scrollToEnd(list);
		assertEquals(0, calls("newsfeed/list", "endId", "1023"));
		assertEquals(2, calls("newsfeed/list", "direction", "-1"));
		assertEquals(23, rows(main));
	}

	@Test
	public void failedLoadMoreIsToldAndTheNextRefreshReplacesTheList() throws Exception {
		MainActivity main = openMain();
		// With the stub stopped the load-more request fails; a rise in the shown-toast count
		// stands for the failure notice, and the 20 rows are kept.
		stub.stop();
		int toasts = ShadowToast.shownToastCount();
		scrollToEnd(list(main));
		waitUntil("the failure toast", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(20, rows(main));

		// A new stub on a free port (0) takes over the old session tokens and the proxy port
		// property, so requests after this point are recorded in the new stub's log.
		ServiceStub down = stub;
		stub = ServiceStub.start(0);
		stub.tokens.putAll(down.tokens);
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
		TextView updated = (TextView) main.findViewById(R.id.head_lastUpdatedTextView);
		// Clearing the last-updated text lets the refresh's completion be detected when the header
		// writes it again.
		updated.setText("");
		list(main).startRefresh();
		waitUntil("the refresh", () -> updated.getText().length() > 0);
		// The new stub's log holds only this refresh, one direction-1 request, and the list again
		// shows the newest 20 from 1001 instead of the rows loaded before.
		assertEquals(1, calls("newsfeed/list", "direction", "1"));
		assertEquals(20, rows(main));
		assertEquals("1001", item(main, 0).optString("newsfeedId"));
	}

	@Test
	public void likeTogglesCountAndReachesTheStandIn() throws Exception {
		MainActivity main = openMain();
		View row = row(main, 0);
		JSONObject post = item(main, 0);
		assertEquals("0", post.optString("thumbupCount"));
		JsonObject stored = stub.find("newsfeeds", "newsfeedId", "1001");

		// The count text on the row changes at once, before the stub's stored thumbupCount catches
		// up, so the stored value is waited for.
		row.findViewById(R.id.list_like).performClick();
		assertEquals("1", ((TextView) row.findViewById(R.id.list_like_count)).getText().toString());
		waitUntil("the like to reach the stand-in", () -> stored.get("thumbupCount").getAsInt() == 1);
		assertEquals(1, calls("newsfeedThumbup/setStatus", "status", "true"));

		// A second click unlikes: the count returns to 0 and no thumbup record for 1001 remains in
		// the stub.
		row.findViewById(R.id.list_like).performClick();
		assertEquals("0", ((TextView) row.findViewById(R.id.list_like_count)).getText().toString());
		waitUntil("the unlike to reach the stand-in", () -> stored.get("thumbupCount").getAsInt() == 0);
		for (JsonElement e : stub.list("thumbups")) {
			assertFalse("1001".equals(e.getAsJsonObject().get("newsfeedId").getAsString()));
		}
		// an already liked post shows as liked
		assertEquals("1", item(main, 1).optString("isThumbup"));
	}

	@Test
	public void switchingPropertyRetitlesAndLoadsTheOtherEstatesFeed() {
		MainActivity main = openMain();
		// The centre title opens the property popup; its three rows are the two properties and,
		// last, the manage entry.
		main.findViewById(R.id.topnavbar_center_layout).performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		ListView props = (ListView) popup.getContentView().findViewById(R.id.popup_listview);
		assertEquals(3, props.getAdapter().getCount());
		props.performItemClick(null, 1, 0);

		// Choosing row 1 switches to property 2111 of estate 502: one switchProperty request, one
		// preferences request for 502, a new title and 6 feed rows, and the stub marks that link
		// as default.
		waitUntil("the new estate's feed", () -> rows(main) > 0 && "502".equals(item(main, 0).optString("commId")));
		assertEquals("金陵苑1栋1单元301室", title(main));
		assertEquals(6, rows(main));
		assertEquals(1, calls("customer/switchProperty", "propertyId", "2111"));
		assertEquals(1, calls("home/preferences", "commId", "502"));
		JsonObject link = stub.account(PHONE).getAsJsonArray("properties").get(1).getAsJsonObject();
		assertTrue(link.get("isDefault").getAsBoolean());

		// the other estate's icons: an id without a screen opens its page
		android.widget.GridView firstRow = (android.widget.GridView) ((ExpandView) main.findViewById(R.id.expandview)).getChildAt(0);
		firstRow.performItemClick(null, 2, 0);
		Intent web = nextStarted(main);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.community.example/stub/page/pmall.html", web.getStringExtra("url"));

		// the last row manages the properties
		main.findViewById(R.id.topnavbar_center_layout).performClick();
		// Row 2 of the same popup list opens property management instead of switching.
		props.performItemClick(null, 2, 0);
		assertEquals(HousePropertyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void switchRefusedByTheServiceKeepsTitleAndFeed() {
		MainActivity main = openMain();
		// Dropping the second property link from the stored account makes the stub refuse the
		// switch, whose message is shown as a toast while title and feed stay on estate 501.
		stub.account(PHONE).getAsJsonArray("properties").remove(1);
		main.findViewById(R.id.topnavbar_center_layout).performClick();
		ListView props = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_listview);
		props.performItemClick(null, 1, 0);
		waitUntil("the refusal", () -> "您不是该房屋的住户".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("阳光花园1栋1单元101室", title(main));
		assertEquals("501", item(main, 0).optString("commId"));
	}

	@Test
	public void offlineTheStoredPostsStillShow() {
		MainActivity main = openMain();
		// A like is made online first so the stored data that later serves the offline launch
		// includes it.
		row(main, 0).findViewById(R.id.list_like).performClick();
		waitUntil("the like to reach the stand-in", () -> calls("newsfeedThumbup/setStatus", null, null) == 1);
		main.finish();

		// With no active network, a relaunch sends no request (the count is unchanged) but still
		// shows 20 stored rows, the liked state and count of row 0, and the three banner dots.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		int before = stub.requests.size();
		MainActivity offline = launch(MainActivity.class, new Intent(app(), MainActivity.class));
		waitUntil("the stored feed", () -> rows(offline) == 20);
		assertEquals(before, stub.requests.size());
		assertEquals("阳光花园1栋1单元101室", title(offline));
		assertEquals("1001", item(offline, 0).optString("newsfeedId"));
		assertEquals("1", item(offline, 0).optString("isThumbup"));
		assertEquals("1", item(offline, 0).optString("thumbupCount"));
		assertEquals(3, ((ViewGroup) offline.findViewById(R.id.pageguide)).getChildCount());
	}
}
