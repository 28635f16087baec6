/*
 * Robolectric tests that drive the steward tab, the repair list and details, the property bills
 * and the web page screen against the `stub` service inherited from AppTestBase. Most tests log in
 * as the seed user, launch an activity and wait on row counts or recorded request counts. They
 * then check the views, the intents the screen started, the params the stub recorded and the rows
 * it stored. Started screens are not entered on their own: a test takes the next started intent,
 * launches it itself and, where a result matters, hands it back with `receiveResult`. Private
 * helpers read the last request's params, find a view by its text, add newer rows for paging and
 * confirm the latest alert.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrerio.db.DBManager;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.RatingBar;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.PublicType;
import com.ralrerio.model.TaskType;
import com.ralrerio.stub.StewardCalls;
import com.util.AutoGallery;
import com.util.TabBarView;

/** Steward tab, repairs and complaints, property bills with payment, and the web page screen. */
public class StewardTest extends AppTestBase {

	/**
	 * Runs after every test so that the next test does not reuse the database handle held by the
	 * DBManager singleton.
	 */
	@After
	public void closeDb() {
		DBManager.getInstance().closeSQLiteDatabase();
	}

	// ------------------------------------------------------------------ helpers

	private JsonObject lastParams(String path) {
		// Stays null when no request to the path was recorded, and callers then fail on their
		// first `get`.
		JsonObject last = null;
		// Locks the recorded list while scanning it, because requests may be appended while the
		// scan runs.
		synchronized (stub.requests) {
			for (JsonObject r : stub.requests) {
				// Keeps overwriting `last`, so the final match wins, and that is the most recent
				// request to this path.
				if (path.equals(r.get("path").getAsString())) last = r.getAsJsonObject("params");
			}
		}
		return last;
	}

	/** The first view under root showing this text. */
	private static View withText(View root, String s) {
		// The match is exact on the whole text, and any TextView subclass such as a Button counts.
		if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return root;
		// Searches depth first in child order and returns the first hit, so the first of two equal
		// labels wins.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), s);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** n more rows of a state list, newer than the seed's, copied from a template. */
	private void addNewer(String listName, String idKey, JsonObject template, int n) {
		// Each copy gets id "100"+i and a day of April taken from i. For example, i=0 gives "100"
		// and "20240401090000000", and i=19 gives "119" and "20240420090000000". That makes the
		// added rows newer than the seed rows and ordered among themselves.
		for (int i = 0; i < n; i++) {
			JsonObject o = template.deepCopy();
			o.addProperty(idKey, String.valueOf(100 + i));
			o.addProperty("createTime", String.format("202404%02d090000000", i + 1));
			stub.list(listName).add(o);
		}
	}

	private static void confirm() {
		// Throws a NullPointerException when no alert was shown, so call it only right after a
		// click that opens one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checks the intent's target class first, so a wrong screen fails here rather than opening
		// the wrong activity.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	private RepairActivity openRepairs() {
		loginAsSeedUser();
		// The title extra is what the nav bar shows; `progressShows...` launches without it.
		RepairActivity repairs = launch(RepairActivity.class,
				new Intent(app(), RepairActivity.class).putExtra("title", "报修投诉"));
		// Three is the seeded repair count, so the first page is in before any test reads a row.
		waitUntil("the repairs", () -> rows(repairList(repairs)) == 3);
		return repairs;
	}

	private static ListView repairList(Activity a) {
		// Both the repair screen and the repair detail screen are looked up under this id.
		return (ListView) a.findViewById(R.id.puulto_listview);
	}

	private PropertyActivity openBills() {
		loginAsSeedUser();
		// the start-up fetches the platform version, which names the bill pages
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformVersionGet, null, null);
		// The bill detail URL is built from the platform version answer, so an empty URL means
		// that answer has not arrived yet.
		waitUntil("the platform version", () -> DataLoader.getInstance().getBillDetailUrl("1").length() > 0);
		PropertyActivity bills = launch(PropertyActivity.class, new Intent(app(), PropertyActivity.class));
		// Five rows are two month headers and three unpaid seed bills: row 0 is the 2024-03
		// header, rows 1 and 2 are its bills, and row 3 is a second header.
		waitUntil("the unpaid bills", () -> rows(unpaid(bills)) == 5);
		return bills;
	}

	private static ListView unpaid(Activity a) {
		return (ListView) a.findViewById(R.id.appoint_all_listview);
	}

	private static ListView paid(Activity a) {
		return (ListView) a.findViewById(R.id.appoint_my_listview);
	}

	// ------------------------------------------------------------------ steward tab

	@Test
	public void stewardTabShowsEstateBannersAndIconsThatOpenTheirScreensAndReloadsOnSwitch() {
		// Logging in starts MainActivity, and `open` launches it from that intent.
		MainActivity main = open(MainActivity.class, nextStarted(loginAsSeedUser()));
		TabBarView tabs = (TabBarView) main.findViewById(R.id.layout_tabbar);
		// Child 1 of the tab bar is the steward tab; its fragment becomes `mCurrentFragment`.
		tabs.getChildAt(1).performClick();
		FragmentSteward steward = (FragmentSteward) main.mCurrentFragment;
		waitUntil("the steward tab", () -> steward.getView() != null);
		ListView icons = (ListView) steward.getView().findViewById(R.id.pullto_listview);
		// the tab loads on create and again on resume: both answers in, so that neither lands after the switch below
		waitUntil("the services", () -> rows(icons) == 2
				&& ((java.util.List<?>) ReflectionHelpers.getField(DataLoader.getInstance(), "mTaskArray")).isEmpty());
		// The services are fetched for estate 501, the seed user's current property.
		assertTrue(calls("housekeep/preferences", "commId", "501") > 0);

		AutoGallery gallery = (AutoGallery) steward.getView().findViewById(R.id.gallery);
		// Two banners give two page-guide dots; with one banner the guide is hidden, as the end of
		// the test shows.
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals("春季安全用电提示", text(steward.getView(), R.id.titleImage));
		assertEquals(2, ((ViewGroup) steward.getView().findViewById(R.id.pageguide)).getChildCount());
		// Positions start at 0 here: position 1 is the second banner.
		gallery.performItemClick(null, 1, 0);
		assertEquals("http://www.community.example/stub/page/cleaning_offer.html",
				open(WebViewActivity.class, nextStarted(main)).getIntent().getStringExtra("url"));

		// three a row: the repair icon opens its screen, an icon without one its page
		ViewGroup first = (ViewGroup) row(icons, 0);
		// Each list row holds three icon cells, and child 0 of row 0 is the repair icon.
		assertEquals("报修投诉", text(first.getChildAt(0), R.id.title));
		first.getChildAt(0).performClick();
		Intent repair = nextStarted(main);
		assertEquals(RepairActivity.class.getName(), repair.getComponent().getClassName());
		assertEquals("报修投诉", repair.getStringExtra("title"));
		ViewGroup second = (ViewGroup) row(icons, 1);
		// Row 1 holds one service in cell 1, so cell 2 is only filler and its title is invisible.
		assertEquals(View.INVISIBLE, second.getChildAt(2).findViewById(R.id.title).getVisibility());
		second.getChildAt(1).performClick();
		assertEquals("http://www.community.example/stub/page/housekeeping.html", nextStarted(main).getStringExtra("url"));

		// switching the property reloads the other estate's services
		main.findViewById(R.id.topnavbar_center_layout).performClick();
		// Clicking the centre of the top bar opens the property picker. Item 1 selects the second
		// property, estate 502.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		((ListView) popup.getContentView().findViewById(R.id.popup_listview)).performItemClick(null, 1, 0);
		waitUntil("the other estate's services", () -> calls("housekeep/preferences", "commId", "502") > 0
				&& rows(icons) == 1 && gallery.getAdapter().getCount() == 1);
		assertEquals("金陵苑停车位调整通知", text(steward.getView(), R.id.titleImage));
		// With a single banner the page guide is GONE, not just emptied.
		assertEquals(View.GONE, steward.getView().findViewById(R.id.pageguide).getVisibility());
	}

	// ------------------------------------------------------------------ repairs

	@Test
	public void repairListShowsOwnRepairsAndAddOpensPublishThenRefreshes() {
		RepairActivity repairs = openRepairs();
		ListView list = repairList(repairs);
		// The repair list is requested for property 1111 with pages of 20 rows.
		JsonObject p = lastParams("repair/list");
		assertEquals("1111", p.get("propertyId").getAsString());
		assertEquals(20, p.get("pageSize").getAsInt());
		assertEquals("报修投诉", text(repairs.findViewById(R.id.navbar_top), R.id.title));

		View first = row(list, 0);
		// Row 0 is the first seeded repair: a home repair in status 1, whose action button offers
		// cancelling.
		assertEquals(str(R.string.family_repair), text(first, R.id.repair_type));
		assertEquals("厨房水管漏水，请尽快上门维修", text(first, R.id.context));
		assertEquals("2024-03-10", text(first, R.id.repair_data));
		assertEquals(str(R.string.repair_status1), text(first, R.id.repair_status));
		assertEquals(str(R.string.cancel_repair), text(first, R.id.btn_operation));
		// Row 2 is the complaint, which has been rated (status 4), so its button shows that status
		// instead of a cancel.
		View complaint = row(list, 2);
		assertEquals(str(R.string.repair_feedback), text(complaint, R.id.repair_type));
		assertEquals(str(R.string.repair_status4), text(complaint, R.id.btn_operation));

		// add: home repair, public repair or complaint
		click(repairs, R.id.add);
		// The add button opens a dialog listing the three kinds, and each kind is found by its
		// label.
		View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(withText(sheet, str(R.string.family_repair)));
		assertNotNull(withText(sheet, str(R.string.repair_feedback)));
		// A public repair opens PublishActivity with type Type_Repairs and category "1".
		withText(sheet, str(R.string.public_repair)).performClick();
		Intent intent = nextStarted(repairs);
		assertEquals(PublicType.Type_Repairs, intent.getSerializableExtra("type"));
		assertEquals("1", intent.getStringExtra("category"));

		// The publish screen sends the new repair and finishes. Its result is then passed back to
		// the repair list by hand, which makes the list reload.
		PublishActivity publish = open(PublishActivity.class, intent);
		type(publish, R.id.public_editview, "2栋门口路灯不亮了");
		click(publish, R.id.navbar_top_textview_right);
		waitUntil("publish to finish", publish::isFinishing);
		shadowOf(repairs).receiveResult(intent, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		// Four rows means the new repair was added, and it sorts to the top.
		waitUntil("the new repair on top", () -> rows(list) == 4);
		assertEquals("2栋门口路灯不亮了", text(row(list, 0), R.id.context));
		assertEquals(str(R.string.public_repair), text(row(list, 0), R.id.repair_type));
	}

	@Test
	public void cancelAsksAndCancelsButNotAFinishedRepair() {
		RepairActivity repairs = openRepairs();
		ListView list = repairList(repairs);
		// a rated complaint is not offered for cancelling
		ShadowAlertDialog.reset();
		// Row 2 is the rated complaint. Its click must open no alert, which is why the alerts were
		// reset first.
		row(list, 2).findViewById(R.id.btn_operation).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Row 0 is repair 1 in status 1: confirming sends `repair/cancel` once, and the stored row
		// then holds status 5.
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		assertEquals(str(R.string.repair_confirm_cancel),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		confirm();
		waitUntil("the cancelled repair", () -> str(R.string.repair_status5).equals(text(row(list, 0), R.id.repair_status)));
		assertEquals(1, calls("repair/cancel", "serviceId", "1"));
		assertEquals("5", stub.find("repairs", "serviceId", "1").get("status").getAsString());

		// the service finished repair 2 meanwhile: still offered, but refused
		StewardCalls.finishRepair(stub, "2", "电梯按钮已更换");
		// The row still shows its earlier status, so the cancel is offered. The stub refuses it
		// with a toast and leaves the stored status at 3.
		row(list, 1).findViewById(R.id.btn_operation).performClick();
		confirm();
		waitUntil("the refusal", () -> "已完成的报修不能取消".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("3", stub.find("repairs", "serviceId", "2").get("status").getAsString());
	}

	@Test
	public void repairDetailsShowTypePicturesTextAndDate() {
		RepairActivity repairs = openRepairs();
		repairList(repairs).performItemClick(null, 1, 0);
		Intent intent = nextStarted(repairs);
		// Tapping the row body opens the details on tab 0 with isFeedBack false. Position 1 is row
		// 0, since the list's positions start with a header.
		assertEquals(0, intent.getIntExtra("tab", -1));
		assertFalse(intent.getBooleanExtra("isFeedBack", true));
		RepairDetailActivity detail = open(RepairDetailActivity.class, intent);
		waitUntil("the details", () -> detail.findViewById(R.id.description) != null);

		TabBarView tabs = (TabBarView) detail.findViewById(R.id.main_tabbar);
		assertEquals("报修详情", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals(str(R.string.family_repair), text(detail.getWindow().getDecorView(), R.id.repair_type));
		assertEquals("厨房水管漏水，请尽快上门维修", text(detail.getWindow().getDecorView(), R.id.description));
		assertEquals("2024-03-10", text(detail.getWindow().getDecorView(), R.id.detail_date));
		View picture = detail.findViewById(R.id.image1);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// Checks the picture's height-to-width ratio against a 640x480 image, within 2. For
		// example, a 640-wide picture must be about 480 high.
		assertEquals(480, picture.getLayoutParams().height * 640 / picture.getLayoutParams().width, 2);
		// The repair has one picture, so the second image slot is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.image2).getVisibility());
	}

	@Test
	public void progressShowsStepsAndAFinishedRepairIsRatedOnceThenReadOnly() {
		loginAsSeedUser();
		StewardCalls.finishRepair(stub, "2", "电梯按钮已更换");
		RepairActivity repairs = launch(RepairActivity.class, new Intent(app(), RepairActivity.class));
		ListView list = repairList(repairs);
		waitUntil("the repairs", () -> rows(list) == 3);
		// The status button opens the details on tab 1, the progress steps, and passes the
		// repair's status ("3" once it is finished).
		row(list, 1).findViewById(R.id.btn_status).performClick();
		Intent intent = nextStarted(repairs);
		assertEquals(1, intent.getIntExtra("tab", -1));
		assertEquals("3", intent.getStringExtra("status"));
		RepairDetailActivity detail = open(RepairDetailActivity.class, intent);
		waitUntil("the steps", () -> detail.findViewById(R.id.repair_status_layout) != null
				&& detail.findViewById(R.id.repair_status_layout).getVisibility() == View.VISIBLE);
		assertEquals(1, calls("repair/progress", "serviceId", "2"));
		assertEquals("电梯按钮已更换", text(detail.findViewById(R.id.progress1), R.id.progress1_detail));
		assertEquals(str(R.string.repair_deal_status3), text(detail.findViewById(R.id.progress1), R.id.progress1_status));
		assertEquals(str(R.string.repair_deal_status1), text(detail.findViewById(R.id.progress3), R.id.progress3_status));

		RatingBar stars = (RatingBar) detail.findViewById(R.id.ratingBar);
		// Child 2 is the third star, so the stored satisfaction becomes "3" and the status moves
		// from 3 to 4.
		stars.getChildAt(2).performClick();
		click(detail, R.id.comment_submit);
		waitUntil("the rating", () -> str(R.string.repair_submit_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.comment_submit).getVisibility());
		JsonObject stored = stub.find("repairs", "serviceId", "2");
		assertEquals("4", stored.get("status").getAsString());
		assertEquals("3", stored.get("satisfaction").getAsString());
		// pulled to refresh, it stays rated: its stars read-only, no second submit
		View submit = detail.findViewById(R.id.comment_submit);
		((PullToRefreshListView) detail.findViewById(R.id.puulto_listview)).startRefresh();
		waitUntil("the refreshed steps", () -> submit.getVisibility() != View.INVISIBLE);
		assertEquals(View.GONE, submit.getVisibility());
		// After the refresh the stars are read-only: tapping the fifth star leaves the selection
		// at 3.
		stars.getChildAt(4).performClick();
		assertEquals(3, stars.getSelect());

		// a rated one shows its stars read-only
		row(list, 2).findViewById(R.id.btn_status).performClick();
		RepairDetailActivity rated = open(RepairDetailActivity.class, nextStarted(repairs));
		waitUntil("the rated steps", () -> rated.findViewById(R.id.comment_layout) != null
				&& rated.findViewById(R.id.comment_layout).getVisibility() == View.VISIBLE);
		RatingBar readOnly = (RatingBar) rated.findViewById(R.id.ratingBar);
		// The seeded complaint was rated 4 stars, and tapping the first star does not change that.
		assertEquals(4, readOnly.getSelect());
		readOnly.getChildAt(0).performClick();
		assertEquals(4, readOnly.getSelect());
		assertEquals(View.GONE, rated.findViewById(R.id.comment_submit).getVisibility());
		assertEquals("投诉详情", ((TextView) ((ViewGroup) rated.findViewById(R.id.main_tabbar)).getChildAt(0)).getText().toString());
	}

	@Test
	public void repairsPageByMaxTimeAndKeepEarlierRowsIntact() {
		// Copies repair 2 without its progress as the template for twenty newer repairs.
		JsonObject t = stub.find("repairs", "serviceId", "2").deepCopy();
		t.remove("progress");
		// The text ends in an emoji written as a surrogate pair; the last check of the test reads
		// it back from row 0.
		t.addProperty("content", "楼道灯坏了\uD83D\uDE00");
		// Repairs 100 to 119 are added, dated 1 to 20 April, and all of them are newer than the
		// three seed repairs.
		addNewer("repairs", "serviceId", t, 20);
		loginAsSeedUser();
		RepairActivity repairs = launch(RepairActivity.class, new Intent(app(), RepairActivity.class));
		PullToRefreshListView list = (PullToRefreshListView) repairList(repairs);
		waitUntil("the first page", () -> rows(list) == 20);
		// a failed page, then a refresh: the first page shows once
		failPageThenRefresh("repair/list", list);
		// After the failed page and the refresh, the first page holds 20 rows, with no duplicates.
		assertEquals(20, rows(list));
		scrollToEnd(list);
		waitUntil("the next page", () -> rows(list) == 23);
		// The oldest row of the first page is repair 100, dated 20240401090000000, and the next
		// page is asked for with that time as maxTime.
		assertEquals("20240401090000000", lastParams("repair/list").get("maxTime").getAsString());
		// The three seed rows follow as rows 20 to 22, and the first of them is repair 1.
		assertEquals("厨房水管漏水，请尽快上门维修", text(row(list, 20), R.id.context));
		String first = text(row(list, 0), R.id.context);
		// Row 0 is the newest added repair, repair 119. Its shown text must start with the stored
		// words and contain no "img" marker.
		assertTrue(first, first.startsWith("楼道灯坏了") && !first.contains("img"));
	}

	// ------------------------------------------------------------------ bills

	@Test
	public void ticksSumAndPayCreatesAnOrderWhosePageLeavesTheBillsUnpaid() {
		PropertyActivity bills = openBills();
		ListView list = unpaid(bills);
		JsonObject p = lastParams("bill/list");
		assertEquals("1111", p.get("propertyId").getAsString());
		// The unpaid tab asks for billStatus "0" for property 1111.
		assertEquals("0", p.get("billStatus").getAsString());
		assertEquals("2024" + str(R.string.property_year) + "03" + str(R.string.property_month), text(row(list, 0), R.id.header));
		assertEquals("物业管理费", text(row(list, 1), R.id.pay_style));
		assertEquals(str(R.string.yuan, "120.50"), text(row(list, 1), R.id.pay_count));
		assertEquals(str(R.string.property_pay_cycle, "2024-03"), text(row(list, 1), R.id.pay_cycle));
		assertTrue(text(row(list, 3), R.id.header).startsWith("2024"));

		// The edit button shows the pay button and a total of 0. Paying with nothing ticked only
		// shows a toast.
		click(bills, R.id.btn_edit);
		assertEquals(View.VISIBLE, bills.findViewById(R.id.property_pay_btn).getVisibility());
		assertEquals(str(R.string.property_total, "0"), text(bills.getWindow().getDecorView(), R.id.property_total));
		click(bills, R.id.property_pay_btn);
		assertEquals(str(R.string.property_please_select), ShadowToast.getTextOfLatestToast());

		// Ticking rows 1 and 2 adds 120.50 and 150.00, which gives the total of "270.5" checked
		// next.
		row(list, 1).findViewById(R.id.option_tick_layout).performClick();
		row(list, 2).findViewById(R.id.option_tick_layout).performClick();
		assertEquals(str(R.string.property_total, "270.5"), text(bills.getWindow().getDecorView(), R.id.property_total));
		click(bills, R.id.property_pay_btn);
		Intent pay = nextStarted(bills);
		// Each ticked bill becomes billId@###name@###amount@###1, and the bills are joined with
		// commas in list order.
		assertEquals("9001@###物业管理费@###120.50@###1,9002@###停车费@###150.00@###1",
				lastParams("order/create").get("orderItem").getAsString());
		JsonObject order = stub.list("orders").get(0).getAsJsonObject();
		String orderId = order.get("orderId").getAsString();
		assertTrue(pay.getStringExtra("url").startsWith(
				"https://www.service-host.example/service/api/order/pay.do?orderId=" + orderId + "&token="));
		assertTrue(pay.getBooleanExtra("isPay", false));

		// the pay page: no bottom bar; when it asks to close, both lists reload (the unpaid one's ticks clear)
		// and nothing is paid
		WebViewActivity page = open(WebViewActivity.class, pay);
		assertEquals(View.GONE, page.findViewById(R.id.webview_bottom).getVisibility());
		WebView web = (WebView) page.findViewById(R.id.webview_appsinfo);
		assertEquals(pay.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "appinvoke://popvc");
		assertTrue(page.isFinishing());
		// The unpaid list is requested a second time and the paid list for the first time. The
		// wait also needs row 1's tick to be back on its unticked drawable.
		waitUntil("both lists to reload", () -> calls("bill/list", "billStatus", "0") == 2
				&& calls("bill/list", "billStatus", "1") == 1 && rows(paid(bills)) == 2
				&& shadowOf(row(list, 1).findViewById(R.id.option_tick).getBackground()).getCreatedFromResId() == R.drawable.list_option_no);
		// The bill and the order stay unpaid, so the unpaid list still has its five rows.
		assertEquals("0", stub.find("bills", "billId", "9001").get("billStatus").getAsString());
		assertEquals("0", order.get("payStatus").getAsString());
		assertEquals(5, rows(list));

		// only the stand-in's own payment moves them to the paid list
		StewardCalls.payOrder(stub, orderId);
		// After the order is paid in the stub, event 18 is sent. The lists then reload: two unpaid
		// rows remain and the paid tab grows to five.
		EventManager.getInstance().sendMessage(18, new Object());
		waitUntil("the paid bills", () -> rows(list) == 2 && rows(paid(bills)) == 5);
		assertEquals("停车费", text(row(paid(bills), 2), R.id.pay_style));
	}

	@Test
	public void paidTabListsHistoryAndRowsOpenTheBillDetailPage() {
		PropertyActivity bills = openBills();
		// Position 5 is row 4, bill 9003. An unpaid bill opens its detail page with isPay true.
		unpaid(bills).performItemClick(null, 5, 0);
		Intent detail = nextStarted(bills);
		assertTrue(detail.getStringExtra("url").startsWith("http://www.community.example/stub/page/bill_detail.html?token="));
		assertTrue(detail.getStringExtra("url").endsWith("&billId=9003"));
		assertTrue(detail.getBooleanExtra("isPay", false));

		((TabBarView) bills.findViewById(R.id.main_tabbar)).selectItem(1);
		// Choosing tab 1 loads the paid list and hides the edit button.
		waitUntil("the paid bills", () -> rows(paid(bills)) == 2);
		assertEquals(View.GONE, bills.findViewById(R.id.btn_edit).getVisibility());
		assertEquals(str(R.string.property_pay_date, "2024-01-15"), text(row(paid(bills), 1), R.id.pay_date));
		// Position 2 is paid row 1, bill 9004. A paid bill opens its page with isPay false.
		paid(bills).performItemClick(null, 2, 0);
		Intent history = nextStarted(bills);
		assertTrue(history.getStringExtra("url").endsWith("&billId=9004"));
		assertFalse(history.getBooleanExtra("isPay", false));
	}

	@Test
	public void billsPageByMaxTimeAndTicksStayWithTheirBills() {
		JsonObject t = stub.find("bills", "billId", "9001").deepCopy();
		t.addProperty("billDate", "20240401");
		t.addProperty("billPeriod", "2024-04");
		// Bills 100 to 119 are added as copies of bill 9001, all in April 2024.
		addNewer("bills", "billId", t, 20);
		loginAsSeedUser();
		PropertyActivity bills = launch(PropertyActivity.class, new Intent(app(), PropertyActivity.class));
		PullToRefreshListView list = (PullToRefreshListView) unpaid(bills);
		// Twenty-one rows are one April header and twenty bills.
		waitUntil("the first page", () -> rows(list) == 21);
		failPageThenRefresh("bill/list", list);
		assertEquals(21, rows(list));
		scrollToEnd(list);
		// The wait needs two bill/list requests with that maxTime, the oldest added bill's
		// createTime, before it looks at the rows.
		waitUntil("the next page", () -> calls("bill/list", "maxTime", "20240401090000000") == 2);
		// The next page brings the five seed rows, so the list grows from 21 to 26 rows. Row 24 is
		// the second seed header and row 25 is bill 9003.
		waitUntil("the next rows", () -> rows(list) == 26);
		assertEquals("2024" + str(R.string.property_year) + "02" + str(R.string.property_month), text(row(list, 24), R.id.header));

		click(bills, R.id.btn_edit);
		// Ticking row 25 must send bill 9003 and a total of 120.5, so ticks follow the bills after
		// paging.
		row(list, 25).findViewById(R.id.option_tick_layout).performClick();
		assertEquals(str(R.string.property_total, "120.5"), text(bills.getWindow().getDecorView(), R.id.property_total));
		click(bills, R.id.property_pay_btn);
		nextStarted(bills);
		assertEquals("9003@###物业管理费@###120.50@###1", lastParams("order/create").get("orderItem").getAsString());
	}

	// ------------------------------------------------------------------ web page

	@Test
	public void webPageShowsTitleAndBottomBarAndLoadsANoticeByContentId() {
		loginAsSeedUser();
		WebViewActivity page = launch(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
				.putExtra("url", "http://www.community.example/stub/page/a.html").putExtra("title", "服务指南"));
		WebView web = (WebView) page.findViewById(R.id.webview_appsinfo);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("服务指南", text(page.findViewById(R.id.navbar_top), R.id.navbar_top_titleview));
		assertEquals("http://www.community.example/stub/page/a.html", shadow.getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.findViewById(R.id.webview_bottom).getVisibility());
		String a = "http://www.community.example/stub/page/a.html";
		String b = "http://www.community.example/stub/page/b.html";
		// The page buttons are enabled from the WebView's history on each page finish. With one
		// history entry, neither back nor forward is possible.
		shadow.pushEntryToHistory(a);
		shadow.getWebViewClient().onPageFinished(web, a);
		// Both buttons stay disabled while a is the only page in history.
		assertFalse(page.findViewById(R.id.webview_pre).isEnabled());
		assertFalse(page.findViewById(R.id.webview_next).isEnabled());

		// the page went on to b: back, then forward, then reload
		shadow.pushEntryToHistory(b);
		shadow.getWebViewClient().onPageFinished(web, b);
		assertTrue(page.findViewById(R.id.webview_pre).isEnabled());
		click(page, R.id.webview_pre);
		// Back and forward go through the WebView, and each call is counted once.
		assertEquals(1, shadow.getGoBackInvocations());
		shadow.getWebViewClient().onPageFinished(web, a);
		assertTrue(page.findViewById(R.id.webview_next).isEnabled());
		click(page, R.id.webview_next);
		assertEquals(1, shadow.getGoForwardInvocations());
		shadow.getWebViewClient().onPageFinished(web, b);
		click(page, R.id.webview_reload);
		assertEquals(1, shadow.getReloadInvocations());

		// a notice by contentId: its html, no bottom bar
		WebViewActivity notice = launch(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
				.putExtra("isBulletinDetail", true).putExtra("contentId", "701").putExtra("title", "停水"));
		// With isBulletinDetail the screen fetches notice 701 and loads its html with
		// loadDataWithBaseURL instead of a URL.
		WebView noticeWeb = (WebView) notice.findViewById(R.id.webview_appsinfo);
		waitUntil("the notice", () -> shadowOf(noticeWeb).getLastLoadDataWithBaseURL() != null);
		// The body must contain the notice's text, and the bottom bar is hidden for notices.
		assertTrue(shadowOf(noticeWeb).getLastLoadDataWithBaseURL().data.contains("因管道检修"));
		assertEquals(View.GONE, notice.findViewById(R.id.webview_bottom).getVisibility());

		// market mode: a link opens another market page
		WebViewActivity market = launch(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
				.putExtra("url", "http://www.community.example/stub/page/fmarket.html").putExtra("isMarket", true));
		WebView marketWeb = (WebView) market.findViewById(R.id.webview_appsinfo);
		assertEquals(View.GONE, market.findViewById(R.id.webview_bottom).getVisibility());
		// In market mode a link is not loaded in place: it starts another WebViewActivity for that
		// URL.
		shadowOf(marketWeb).getWebViewClient().shouldOverrideUrlLoading(marketWeb, "http://www.community.example/stub/page/item.html");
		Intent next = nextStarted(market);
		assertEquals("http://www.community.example/stub/page/item.html", next.getStringExtra("url"));
		// The market flag is passed on to the next page, so links there open new screens as well.
		assertTrue(next.getBooleanExtra("isMarket", false));
	}
}
