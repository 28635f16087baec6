/*
 * Robolectric tests drive the market tab of the main screen, the four tabbed lists of
 * MyPublishActivity and the market-item editor against an in-process stub service. Each test seeds
 * or changes the stub's lists ("newsfeeds", "fmarketItems") and reads them back afterwards.
 * calls(...) counts the requests the stub received for a path and parameter. Most tests log in as
 * the seed user first and then launch activities. They wait with waitUntil because loads finish
 * asynchronously. The helpers address lists by tab index, strip header and footer views from row
 * counts, and read each row's backing JSON through reflection on its tag.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrerio.db.DBManager;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.libspic.Bimp;
import com.ralrerio.layout.libspic.PhotoAlbumActivity;
import com.ralrerio.model.CommentType;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.PublicType;
import com.ralrerio.model.TaskType;
import com.ralrerio.stub.PublishCalls;
import com.ralrerio.stub.ServiceStub;
import com.util.TabBarView;

/** The market tab, my publications (posts and market items, delete mode) and editing a market item. */
public class MarketTest extends AppTestBase {

	/**
	 * Runs after every test. DBManager is reached through getInstance(), so the same manager can
	 * serve the next test; its SQLite database is closed here so each test starts from a closed
	 * database.
	 */
	@After
	public void closeDb() {
		DBManager.getInstance().closeSQLiteDatabase();
	}

	// ------------------------------------------------------------------ helpers

	private MyPublishActivity openMine() {
		// Opens my publications with an explicit intent and returns only after the posts tab (tab
		// 0) shows at least one data row. Callers therefore need the user to have posts, either
		// from the stub or, when offline, from the local copy.
		MyPublishActivity mine = launch(MyPublishActivity.class, new Intent(app(), MyPublishActivity.class));
		waitUntil("my posts", () -> rows(mine, 0) > 0);
		return mine;
	}

	private static ListView list(Activity a, int tab) {
		// The tab index is the child index inside mypublish_layout, and each child is cast to a
		// ListView. The tests use index 0 for posts, 1 for invitations, 2 for help requests and 3
		// for market items.
		return (ListView) ((ViewGroup) a.findViewById(R.id.mypublish_layout)).getChildAt(tab);
	}

	private static int rows(Activity a, int tab) {
		ListView l = list(a, tab);
		// The adapter count includes header and footer views, so they are subtracted to get data
		// rows. For example, 20 items with one refresh header and one load-more footer give an
		// adapter count of 22 and a result of 20.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	private static View row(Activity a, int tab, int i) {
		ListView l = list(a, tab);
		// Offsets by the header count so that i is a data index. A null convertView makes the
		// adapter build a view that is not attached to the list; tests click children of that view
		// directly.
		return l.getAdapter().getView(l.getHeaderViewsCount() + i, null, l);
	}

	private static JSONObject item(Activity a, int tab, int i) throws Exception {
		Object cell = row(a, tab, i).getTag();
		// The row tag is the adapter's holder object, and its private field mJSObj is the
		// JSONObject the row shows. getDeclaredField only finds a field declared on the holder's
		// own class, not on a superclass.
		Field f = cell.getClass().getDeclaredField("mJSObj");
		f.setAccessible(true);
		return (JSONObject) f.get(cell);
	}

	private static String ids(Activity a, int tab, String key) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows(a, tab); i++) {
			// Joins the key's values in row order with commas; optString yields "" for a missing
			// key. For example, three market rows give "301,302,303".
			sb.append(i == 0 ? "" : ",").append(item(a, tab, i).optString(key));
		}
		return sb.toString();
	}

	/**
	 * Selecting a tab is done by clicking its tab bar child, the same way a user would, so the
	 * activity's own tab-change handling runs.
	 */
	private static void selectTab(Activity a, int tab) {
		((TabBarView) a.findViewById(R.id.tabbar)).getChildAt(tab).performClick();
	}

	/** A load-more that fails: the service is out of reach until its failure is shown. */
	private void failLoadMore(ListView l) {
		// Stopping the scroll afterwards ends the failed gesture, so a later scrollToEnd starts a
		// new load-more rather than continuing the failed one.
		failLoadMoreOutOfReach(l);
		stopScroll(l);
	}

	/** The finger leaves the list: later layouts no longer count as scrolling. */
	private static void stopScroll(ListView l) {
		((AbsListView.OnScrollListener) l).onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Appends a live item for customer 10001 in community 501 with type 4, price 1 and no
	 * pictures. The returned object is the stored one, so later changes to it are seen by the
	 * stub. With i = 10, the loops below build id "410" and createTime "20240101000010000", so a
	 * larger i gives a later time.
	 */
	private JsonObject addMarketItem(String id, String desc, String time) {
		JsonObject o = new JsonObject();
		o.addProperty("itemId", id);
		o.addProperty("customerId", "10001");
		o.addProperty("commId", "501");
		o.addProperty("typeId", "4");
		o.addProperty("itemDesc", desc);
		o.addProperty("itemPrice", "1");
		o.addProperty("picUrl", "");
		o.addProperty("createTime", time);
		o.addProperty("isDelete", false);
		stub.list("fmarketItems").add(o);
		return o;
	}

	/**
	 * An item counts as deleted only when it carries isDelete and that value is true; an item
	 * without the field counts as live.
	 */
	private boolean stubDeleted(String list, String key, String id) {
		JsonObject o = stub.find(list, key, id);
		return o.has("isDelete") && o.get("isDelete").getAsBoolean();
	}

	/**
	 * Fills text and price, then taps the submit text in the top bar. The check is against the
	 * latest toast, so each call expects the form to raise a new toast naming the first failed
	 * rule.
	 */
	private static void checkRefused(PublishFmarketEditActivity edit, String text, String price, int message) {
		((EditText) edit.findViewById(R.id.public_editview)).setText(text);
		((EditText) edit.findViewById(R.id.public_market_editview)).setText(price);
		click(edit, R.id.navbar_top_textview_right);
		assertEquals(edit.getString(message), ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ market tab

	@Test
	public void marketTabShowsTheEstatesPageRefreshesUploadsAndOpensLinksInMarketMode() {
		// Logging in ends by starting the main screen, and nextStarted returns that intent for the
		// launch below.
		Intent next = nextStarted(loginAsSeedUser());
		// the start-up fetches the platform version, which names the market page
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformVersionGet, null, null);
		// The market page address comes from the platform version answer, so the tab must not be
		// opened before getFmarketUrl is non-empty.
		waitUntil("the platform version", () -> DataLoader.getInstance().getFmarketUrl().length() > 0);
		MainActivity main = launch(MainActivity.class, next);
		((TabBarView) main.findViewById(R.id.layout_tabbar)).getChildAt(3).performClick();
		// The web view appears only after the fourth tab (index 3) has built its page, hence the
		// wait.
		waitUntil("the market page", () -> main.findViewById(R.id.webview) != null);
		WebView web = (WebView) main.findViewById(R.id.webview);
		// Expected address: the market page plus the logged-in user's token and the seed estate's
		// community id 501.
		String url = "http://www.community.example/stub/page/fmarket.html?token="
				+ DataLoader.getInstance().getUsetInfoKey("token") + "&commId=501";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// Loading about:blank first makes the next assertion prove that the refresh button reloads
		// the market address, instead of reading a stale last-loaded value.
		web.loadUrl("about:blank");
		click(main, R.id.topnavbar_refreshlayout);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		click(main, R.id.topnavbar_right_text);
		Intent publish = nextStarted(main);
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals(PublicType.Type_Market, publish.getSerializableExtra("type"));

		String link = "http://www.community.example/stub/page/fmarket_item_305.html";
		// Returning true means the web view does not navigate itself. Instead, a WebViewActivity
		// is started with the link and isMarket set, and the tab's last loaded address stays the
		// market page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent opened = nextStarted(main);
		assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(link, opened.getStringExtra("url"));
		assertTrue(opened.getBooleanExtra("isMarket", false));
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------ my publications

	@Test
	public void myPublicationsListOwnPostsPerCategoryAndMarketItemsThatOpenTheirScreens() throws Exception {
		loginAsSeedUser();
		// Copies post 1004 under a new id and makes the seed user its publisher so it appears in
		// their invitations. deepCopy leaves the original untouched, and the copy keeps 1004's
		// objId "A1004".
		JsonObject invite = stub.find("newsfeeds", "newsfeedId", "1004").deepCopy();
		invite.addProperty("newsfeedId", "1099");
		invite.addProperty("publishUserId", "10001");
		stub.list("newsfeeds").add(invite);
		MyPublishActivity mine = openMine();

		TabBarView tabs = (TabBarView) mine.findViewById(R.id.tabbar);
		assertEquals(4, tabs.getChildCount());
		assertEquals("二手市场", ((TextView) tabs.getChildAt(3).findViewById(R.id.tab_mypublish_textview)).getText().toString());
		// Opening the screen fetches category 1 exactly once; its rows are the user's posts,
		// newest first.
		assertEquals(1, calls("newsfeed/list", "category", "1"));
		assertEquals("1001,1005,1009,1013,1017", ids(mine, 0, "newsfeedId"));
		row(mine, 0, 0).findViewById(R.id.list_comment).performClick();
		Intent details = nextStarted(mine);
		assertEquals(NewsfeedDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1001", details.getStringExtra("newsfeedId"));

		selectTab(mine, 1);
		// The invitations tab loads only when selected; its single row is the copied post.
		waitUntil("my invitations", () -> rows(mine, 1) == 1);
		row(mine, 1, 0).findViewById(R.id.listinvite_contentlayout).performClick();
		Intent lly = nextStarted(mine);
		assertEquals(CommentType.Type_Lly, lly.getSerializableExtra("type"));
		assertEquals("A1004", new JSONObject(lly.getStringExtra("data")).optString("objId"));

		selectTab(mine, 2);
		waitUntil("my help requests", () -> rows(mine, 2) == 1);
		row(mine, 2, 0).findViewById(R.id.listhelp_contentlayout).performClick();
		Intent help = nextStarted(mine);
		assertEquals(HelpLLyDetailsActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(CommentType.Type_Help, help.getSerializableExtra("type"));

		// market items: only the user's live ones of this estate
		selectTab(mine, 3);
		// Only items 301–303 belong to the user in this estate, so the first page request yields
		// three rows.
		waitUntil("my market items", () -> rows(mine, 3) == 3);
		assertEquals(1, calls("fmarket/item/list", "pageIndex", "1"));
		assertEquals("301,302,303", ids(mine, 3, "itemId"));
		View cell = row(mine, 3, 1);
		assertEquals("闲置电饭煲一个，功能正常", ((TextView) cell.findViewById(R.id.listmarket_contenttext)).getText().toString());
		// The edit button starts the editor with the row's JSON passed as the "data" extra.
		cell.findViewById(R.id.listmarket_compile).performClick();
		Intent edit = nextStarted(mine);
		assertEquals(PublishFmarketEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("302", new JSONObject(edit.getStringExtra("data")).optString("itemId"));
	}

	@Test
	public void pullToRefreshAndLoadMoreOfPostsAndMarketItems() throws Exception {
		loginAsSeedUser();
		// Adds 22 items, ids 410–431, to the three seeded ones, giving 25. With pages of 20, that
		// makes one full page and a second page of 5. Each description ends with an emoji
		// surrogate pair that the list converts to the img markup checked below.
		for (int i = 10; i < 32; i++) {
			addMarketItem("4" + i, "旧物" + i + "\ud83d\ude00", "202401010000" + i + "000");
		}
		MyPublishActivity mine = openMine();
		selectTab(mine, 3);
		waitUntil("the first page", () -> rows(mine, 3) == 20);
		// The first load-more fails; the following scroll must still ask for page 2, so a failure
		// does not advance the page counter.
		failLoadMore(list(mine, 3));
		scrollToEnd(list(mine, 3));
		waitUntil("the second page", () -> rows(mine, 3) == 25);
		stopScroll(list(mine, 3));
		assertEquals(1, calls("fmarket/item/list", "pageIndex", "2"));
		// the emoji of both pages shown once converted
		assertEquals("旧物31<img src=\"emoji_1f600\"/>", item(mine, 3, 3).optString("itemDesc"));
		assertEquals("旧物10<img src=\"emoji_1f600\"/>", item(mine, 3, 24).optString("itemDesc"));

		// An item stamped now sorts first. A pull-to-refresh asks for page 1 a second time and
		// cuts the list back to 20 rows with this item on top.
		addMarketItem("500", "新上架的台灯", ServiceStub.now());
		((PullToRefreshListView) list(mine, 3)).startRefresh();
		waitUntil("the refresh", () -> calls("fmarket/item/list", "pageIndex", "1") == 2 && rows(mine, 3) == 20);
		assertEquals("500", item(mine, 3, 0).optString("itemId"));

		// posts: 25 of one category, a new one published between two refreshes
		for (int i = 10; i < 30; i++) {
			JsonObject older = stub.find("newsfeeds", "newsfeedId", "1001").deepCopy();
			older.addProperty("newsfeedId", "3" + i);
			older.addProperty("createTime", "202405010000" + i + "000");
			stub.list("newsfeeds").add(older);
		}
		selectTab(mine, 0);
		((PullToRefreshListView) list(mine, 0)).startRefresh();
		waitUntil("the first page", () -> rows(mine, 0) == 20);
		scrollToEnd(list(mine, 0));
		waitUntil("the older page", () -> rows(mine, 0) == 25);
		stopScroll(list(mine, 0));
		// A load-more fails after the list is complete; the refresh that follows must reset
		// paging, so the later scroll still loads older posts.
		failLoadMore(list(mine, 0));
		JsonObject post = stub.find("newsfeeds", "newsfeedId", "1001").deepCopy();
		post.addProperty("newsfeedId", "1100");
		post.addProperty("createTime", ServiceStub.now());
		stub.list("newsfeeds").add(post);
		((PullToRefreshListView) list(mine, 0)).startRefresh();
		waitUntil("the new post", () -> rows(mine, 0) == 20);
		scrollToEnd(list(mine, 0));
		// Two older-page requests are expected, one from each scroll to the end; the failed
		// attempt before the refresh is not among them.
		waitUntil("the older page", () -> calls("newsfeed/list", "direction", "-1") == 2 && rows(mine, 0) > 20);
		// The full order after refresh and one older page: the new post, the five seeded posts,
		// then the copies from newest (329) to oldest (310), with no row repeated or missing.
		assertEquals("1100,1001,1005,1009,1013,1017,329,328,327,326,325,324,323,322,321,320,319,318,317,316,315,314,313,312,311,310",
				ids(mine, 0, "newsfeedId"));
	}

	@Test
	public void deleteModeRemovesExactlyThePickedPostsWhichLeaveTheHomeFeed() throws Exception {
		// The main screen is launched first so its home feed can be checked for the deleted posts
		// afterwards.
		MainActivity main = launch(MainActivity.class, nextStarted(loginAsSeedUser()));
		ListView feed = (ListView) main.findViewById(R.id.pullto_listview);
		waitUntil("the home feed", () -> feed.getCount() > 20);
		int feedRows = feed.getCount();
		MyPublishActivity mine = openMine();

		// Outside delete mode, the delete button sends nothing.
		click(mine, R.id.mypublish_delete_btn);
		assertEquals(0, calls("newsfeed/delete", null, null));
		// Entering delete mode shows the bottom bar and a pick icon on each row.
		click(mine, R.id.delete);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.mypublish_bottom).getVisibility());
		assertEquals(View.VISIBLE, row(mine, 0, 0).findViewById(R.id.listleftfresh_iconlayout).getVisibility());
		// Row 1 is tapped twice and ends unpicked, so only rows 0 and 2 (posts 1001 and 1009) are
		// sent together in a single delete call.
		for (int i : new int[] { 0, 1, 2, 1 }) {
			row(mine, 0, i).findViewById(R.id.listleftfresh_iconlayout).performClick();
		}
		click(mine, R.id.mypublish_delete_btn);
		waitUntil("the deletion", () -> rows(mine, 0) == 3);
		assertEquals(1, calls("newsfeed/delete", "newsfeedId", "1001,1009"));
		assertEquals("1005,1013,1017", ids(mine, 0, "newsfeedId"));
		assertTrue(stubDeleted("newsfeeds", "newsfeedId", "1001") && stubDeleted("newsfeeds", "newsfeedId", "1009"));
		assertFalse(stubDeleted("newsfeeds", "newsfeedId", "1005"));
		// The home fragment's post array is read through reflection. Its string form quotes each
		// id, so the checks look for quoted ids, and the feed must shrink by exactly the two
		// deleted rows.
		Field f = FragmentHomepage.class.getDeclaredField("mNewFeedListArr");
		f.setAccessible(true);
		String feedIds = f.get(main.mCurrentFragment).toString();
		assertTrue(feedIds.contains("\"1005\""));
		assertFalse(feedIds.contains("\"1001\"") || feedIds.contains("\"1009\""));
		assertEquals(feedRows - 2, feed.getCount());

		// the only help request: the emptied tab stays empty
		selectTab(mine, 2);
		waitUntil("my help requests", () -> rows(mine, 2) == 1);
		row(mine, 2, 0).findViewById(R.id.listlefthelp_iconlayout).performClick();
		click(mine, R.id.mypublish_delete_btn);
		waitUntil("the deletion", () -> rows(mine, 2) == 0);
		selectTab(mine, 0);
		selectTab(mine, 2);
		assertEquals(0, rows(mine, 2));

		// the local copy knows them as deleted
		mine.finish();
		// With no active network, the reopened screen shows the stored posts, which must already
		// omit the two deleted ones.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MyPublishActivity offline = openMine();
		assertEquals("1005,1013,1017", ids(offline, 0, "newsfeedId"));
	}

	@Test
	public void deleteModeRemovesExactlyThePickedMarketItems() throws Exception {
		loginAsSeedUser();
		MyPublishActivity mine = openMine();
		selectTab(mine, 3);
		waitUntil("my market items", () -> rows(mine, 3) == 3);
		click(mine, R.id.delete);
		// Picking rows 0 and 2 deletes items 301 and 303 in one call, after which the tab reloads
		// and shows only 302.
		row(mine, 3, 0).findViewById(R.id.listleftmarket_iconlayout).performClick();
		row(mine, 3, 2).findViewById(R.id.listleftmarket_iconlayout).performClick();
		click(mine, R.id.mypublish_delete_btn);
		waitUntil("the refreshed list", () -> rows(mine, 3) == 1);
		assertEquals(1, calls("fmarket/item/delete", "itemId", "301,303"));
		assertEquals("302", item(mine, 3, 0).optString("itemId"));
		assertTrue(stubDeleted("fmarketItems", "itemId", "301") && stubDeleted("fmarketItems", "itemId", "303"));
		assertFalse(stubDeleted("fmarketItems", "itemId", "302"));
	}

	@Test
	public void deleteAnsweredForAnEndedSessionLeavesThePostsShown() throws Exception {
		loginAsSeedUser();
		MyPublishActivity mine = openMine();
		int shown = rows(mine, 0);
		click(mine, R.id.delete);
		row(mine, 0, 0).findViewById(R.id.listleftfresh_iconlayout).performClick();
		// Clearing the stub's tokens ends the session, so the delete request is answered as
		// unauthorised. The wait lasts until the activity's progress dialog hides, and no row may
		// be removed.
		stub.tokens.clear();
		click(mine, R.id.mypublish_delete_btn);
		waitUntil("the answer", () -> !((ProgressDialog) ReflectionHelpers.getField(mine, "mProgressDialog")).isShowing());
		assertEquals(shown, rows(mine, 0));
	}

	@Test
	public void loadMoreCutShortByATabSwitchIsAskedAgainAndLeavesTheOtherTabAlone() throws Exception {
		loginAsSeedUser();
		for (int i = 10; i < 32; i++) {
			addMarketItem("4" + i, "旧物" + i, "202401010000" + i + "000");
		}
		MyPublishActivity mine = openMine();
		int posts = rows(mine, 0);
		selectTab(mine, 3);
		waitUntil("the first page", () -> rows(mine, 3) == 20);
		scrollToEnd(list(mine, 3));
		stopScroll(list(mine, 3));
		// Switching to the posts tab while the market page is in flight, then refreshing the
		// posts, must leave the post rows as they were.
		selectTab(mine, 0); // before the next page has come
		refresh((PullToRefreshListView) list(mine, 0));
		assertEquals(posts, rows(mine, 0));
		selectTab(mine, 3);
		// Back on the market tab, scrolling to the end must fetch page 2 once. Page 3 must never
		// be requested, and the posts tab must never ask for older posts.
		scrollToEnd(list(mine, 3));
		waitUntil("the second page", () -> rows(mine, 3) == 25);
		assertEquals(0, calls("fmarket/item/list", "pageIndex", "3"));
		assertEquals(0, calls("newsfeed/list", "direction", "-1"));
	}

	// ------------------------------------------------------------------ editing a market item

	@Test
	public void editChangesTheStoredItemWithAPictureRemovedAndOneTakenAndRefreshesMyList() throws Exception {
		loginAsSeedUser();
		MyPublishActivity mine = openMine();
		selectTab(mine, 3);
		waitUntil("my market items", () -> rows(mine, 3) == 3);
		row(mine, 3, 0).findViewById(R.id.listmarket_compile).performClick();
		// The editor is launched from the intent the row's edit button started, so it carries item
		// 301's JSON.
		PublishFmarketEditActivity edit = launch(PublishFmarketEditActivity.class, nextStarted(mine));

		EditText desc = (EditText) edit.findViewById(R.id.public_editview);
		assertEquals("九成新实木书桌，搬家转让", desc.getText().toString());
		assertEquals("300", ((EditText) edit.findViewById(R.id.public_market_editview)).getText().toString());
		GridView types = (GridView) edit.findViewById(R.id.public_market_gridView);
		// The type grid fills asynchronously with four types; tapping the second one is why typeId
		// "2" is stored later.
		waitUntil("the types", () -> types.getAdapter().getCount() == 4);
		tapItem(types, 1);
		GridView pics = (GridView) edit.findViewById(R.id.public_gridView);
		// Three cells: the item's two pictures plus a final cell that opens the picture source
		// dialog.
		assertEquals(3, pics.getAdapter().getCount());

		// the first picture is dropped in the viewer
		tapItem(pics, 0);
		// Tapping a picture opens a viewer popup; its remove control drops that picture, and the
		// grid shrinks after the popup is dismissed.
		PopupWindow viewer = shadowOf(app()).getLatestPopupWindow();
		viewer.getContentView().findViewById(R.id.photoview_colorview).performClick();
		viewer.dismiss();
		waitUntil("the picture to go", () -> pics.getAdapter().getCount() == 2);

		// the camera closes without writing its photo: nothing is added
		tapItem(pics, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item1).performClick();
		// RESULT_OK with no photo written to the output file must add nothing; the pending list
		// Bimp.drr stays empty.
		shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_OK, null);
		waitUntil("no photo", () -> Bimp.drr.isEmpty() && pics.getAdapter().getCount() == 2);

		// one is taken with the camera
		tapItem(pics, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item1).performClick();
		Intent camera = nextStarted(edit);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file; writing a 640×480 JPEG there imitates the
		// camera before the result is delivered.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		waitUntil("the photo", () -> Bimp.max == 1 && pics.getAdapter().getCount() == 3);
		// the album is told how many pictures the item already has
		tapItem(pics, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item2).performClick();
		assertEquals(PhotoAlbumActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
		// The album is started with the application's mixturePicSize set to 2, the kept stored
		// picture plus the new photo.
		assertEquals(2, ((LLSHApplication) app()).mixturePicSize);

		desc.setText("实木书桌，周末自提可小刀");
		((EditText) edit.findViewById(R.id.public_market_editview)).setText("260");
		// the first upload fails and is retried
		stub.route("file/upload", true, call -> ServiceStub.error(1, "上传失败"));
		click(edit, R.id.navbar_top_textview_right);
		AlertDialog failed = dialogSaying(edit.getString(R.string.publish_pic_fail));
		assertEquals(0, calls("fmarket/item/edit", null, null));
		PublishCalls.register(stub);
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog done = dialogSaying(edit.getString(R.string.public_hint_market_success_content));

		JsonObject stored = stub.find("fmarketItems", "itemId", "301");
		assertEquals("实木书桌，周末自提可小刀", stored.get("itemDesc").getAsString());
		assertEquals("260", stored.get("itemPrice").getAsString());
		assertEquals("2", stored.get("typeId").getAsString());
		// picUrl is a comma-joined list: the kept stored picture first, then the newly uploaded
		// photo, named by its 640×480 size.
		String[] urls = stored.get("picUrl").getAsString().split(",");
		assertEquals(2, urls.length);
		assertEquals("http://www.community.example/stub/img/market_301_1_640x480.jpg", urls[0]);
		assertTrue(urls[1], urls[1].endsWith("_640x480.jpg") && urls[1].contains("/stub/upload/"));
		assertEquals(2, calls("file/upload", null, null));

		// my list refreshes (event 16)
		waitUntil("my list to refresh", () -> calls("fmarket/item/list", "pageIndex", "1") == 2);
		// item() can throw while the list is being rebuilt, so an exception counts as not ready
		// yet.
		waitUntil("the new text", () -> {
			try {
				return "实木书桌，周末自提可小刀".equals(item(mine, 3, 0).optString("itemDesc"));
			} catch (Exception e) {
				return false;
			}
		});
		// Confirming the success dialog closes the editor.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the editor to close", edit::isFinishing);
	}

	@Test
	public void editFormChecksTextPriceAndNetworkAndShowsTheServicesRefusal() throws Exception {
		loginAsSeedUser();
		// The editor is opened directly with item 302's JSON, without going through the list.
		Intent intent = new Intent(app(), PublishFmarketEditActivity.class)
				.putExtra("data", stub.find("fmarketItems", "itemId", "302").toString());
		PublishFmarketEditActivity edit = launch(PublishFmarketEditActivity.class, intent);
		waitUntil("the types", () -> ((GridView) edit.findViewById(R.id.public_market_gridView)).getAdapter().getCount() == 4);

		// Blank text is refused like empty text, three characters are too short, and 1001
		// characters are too long; the array of 1001 NUL chars is turned into 1001 copies of one
		// character. The price is also checked for empty and blank, then the network, and the
		// original network info is restored afterwards.
		checkRefused(edit, "", "80", R.string.publish_content_null);
		checkRefused(edit, "   ", "80", R.string.publish_content_null);
		checkRefused(edit, "电饭煲", "80", R.string.publish_content_low);
		checkRefused(edit, new String(new char[1001]).replace('\0', '锅'), "80", R.string.publish_content_large);
		checkRefused(edit, "闲置电饭煲一个", "", R.string.publish_price_null);
		checkRefused(edit, "闲置电饭煲一个", "  ", R.string.publish_price_null);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		checkRefused(edit, "闲置电饭煲一个", "80", R.string.internet_avaiable_false);
		shadowOf(cm).setActiveNetworkInfo(online);
		assertEquals(0, calls("fmarket/item/edit", null, null));

		// meanwhile deleted elsewhere: the service refuses and nothing changes
		stub.find("fmarketItems", "itemId", "302").addProperty("isDelete", true);
		click(edit, R.id.navbar_top_textview_right);
		waitUntil("the refusal", () -> "该商品不存在或已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("闲置电饭煲一个，功能正常", stub.find("fmarketItems", "itemId", "302").get("itemDesc").getAsString());
		assertFalse(edit.isFinishing());
	}
}
