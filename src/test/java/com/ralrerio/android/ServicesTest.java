/*
 * Drives the nearby-service, notice, handbook, meter-reading and complaint screens end to end,
 * checking both what each screen shows and which requests reach the stub, read back through
 * sent(path). Before each test, logIn signs in, selects the first property and drains the start
 * queue, so every nextStarted call sees only starts the test caused. Icons are opened through
 * DataLoader.onEntryType on a bare host activity, so the routing from icon id to screen class is
 * checked before that screen is launched. List rows are reached through shown and tap, which both
 * shift each data index by one for the pull header.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.PublicType;
import com.ralrerio.stub.ServiceStub;

/** Nearby services, notices, the handbook, meter readings and complaints, against the stand-in. */
public class ServicesTest extends AppTestBase {

	@Before
	public void logIn() {
		loginAsSeedUser();
		// the current property is the user's first (default) one: 1111 of estate 501
		DataLoader.getInstance().setPropertyArr(null);
		// Index 0 selects the first property; the assertions below that requests carry propertyId
		// 1111 and commId 501 depend on this choice.
		DataLoader.getInstance().setPropertyIndex(0);
		// Pops every start the login queued; the loop body is empty because popping the queue is
		// all it needs to do.
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// the main screen the login opened
		}
	}

	/** Opens a service icon as the home and steward icons do (DataLoader.onEntryType). */
	private static <T extends Activity> T openIcon(String iconId, String title, Class<T> type) throws Exception {
		// A throwaway Activity serves as the context for onEntryType, so the intent the routing
		// starts lands where nextStarted(host) can read it.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		DataLoader.getInstance().onEntryType(host, new JSONObject().put("iconId", iconId).put("title", title));
		Intent intent = nextStarted(host);
		// Fails early if the icon id routes to a screen other than the expected class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	/** The row of data index i as laid out (the list's pull header is position 0). */
	private static View shown(ListView list, int i) {
		// Rows exist only once the adapter has data and the list is laid out, so this polls for
		// the child. Example: data index 0 with first visible position 0 is child 1, because child
		// 0 is the pull header.
		waitUntil("row " + i, () -> list.getChildAt(i + 1 - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	private static void tap(ListView list, int i) {
		// Position and id are both i + 1, the adapter position of data index i behind the header.
		list.performItemClick(shown(list, i), i + 1, i + 1);
	}

	private void waitForCalls(String path, int count) {
		// Waits until at least count requests on path have reached the stub, then idles the main
		// looper so the UI callbacks for those answers have run before the test asserts.
		waitUntil(count + " x " + path, () -> sent(path).size() >= count);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	// ------------------------------------------------------------------ nearby services

	@Test
	public void nearServiceListsCategoriesAndTheirShopsWithCallAfterAsking() throws Exception {
		NearServiceActivity service = openIcon("92", "周边", NearServiceActivity.class);
		assertEquals("周边服务", text(service, R.id.title));
		ListView categories = service.mListView;
		// Category 31 is the first of three the stub lists for estate 501; the categories request
		// must name the current estate.
		waitUntil("categories", () -> service.mListAdapter.getCount() == 3);
		assertEquals("501", sent("merchant/categories").get(0).get("commId").getAsString());
		assertEquals("桶装水", text(shown(categories, 0), R.id.item_title));

		tap(categories, 0);
		// Tapping the first category starts the shop list with that category's id and name.
		Intent intent = nextStarted(service);
		assertEquals("31", intent.getStringExtra("categoryId"));
		NearShopListActivity shops = launch(NearShopListActivity.class, intent);
		assertEquals("桶装水", text(shops, R.id.title));
		waitUntil("shops", () -> shops.mListAdapter.getCount() == 2);
		View first = shown(shops.mListView, 0);
		assertEquals("清泉桶装水", text(first, R.id.shop_name));
		assertEquals("电话：021-55501234", text(first, R.id.shop_phone));
		assertEquals("阳光路90号底商", text(first, R.id.shop_address));
		assertEquals("山泉送水站", text(shown(shops.mListView, 1), R.id.shop_name));

		first.findViewById(R.id.call).performClick();
		AlertDialog ask = dialogSaying("021-55501234");
		assertEquals("确认拨打电话？", String.valueOf(shadowOf(ask).getTitle()));
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent call = nextStarted(shops);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://021-55501234", call.getDataString());

		// Tapping the second row opens the detail screen for merchant 302.
		tap(shops.mListView, 1);
		assertEquals("302", nextStarted(shops).getStringExtra("merchantId"));

		// a new shop without a picture tops the list: its row shows the placeholder, not the old picture
		waitUntil("the first shop's picture", () -> ((ImageView) first.findViewById(R.id.image)).getDrawable() != null);
		// The copy of shop 302 gets a new id and name and the current time as createTime, so after
		// the refresh it sorts to the top. Because the first row already holds a loaded picture, a
		// reused row would keep it unless the adapter sets the placeholder.
		JsonObject shop = stub.find("merchants", "merchantId", "302").deepCopy();
		shop.addProperty("merchantId", "304");
		shop.addProperty("merchantName", "便民水站");
		shop.addProperty("createTime", ServiceStub.now());
		stub.list("merchants").add(shop);
		shops.mListView.startRefresh();
		waitUntil("the new shop", () -> text(shown(shops.mListView, 0), R.id.shop_name).equals("便民水站"));
		ImageView pic = (ImageView) shown(shops.mListView, 0).findViewById(R.id.image);
		// getCreatedFromResId shows the drawable came from the placeholder resource rather than
		// from a loaded image.
		assertEquals(R.drawable.help_add_picture, shadowOf(pic.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void categoryWithoutShopsSaysSo() throws Exception {
		// Category 33 has no shops in the stub data: the list stays empty and a toast explains
		// why.
		NearShopListActivity shops = launch(NearShopListActivity.class, new Intent(app(), NearShopListActivity.class)
				.putExtra("title", "家政保洁").putExtra("categoryId", "33"));
		waitUntil("the answer", () -> toast().equals("该分类下暂无商家"));
		assertEquals(0, shops.mListAdapter.getCount());
	}

	@Test
	public void shopsPageOlderAndARefreshAfterAFailedPageShowsTheFirstPageOnce() throws Exception {
		// Nineteen copies of shop 301 join the two shops of category 31, making 21: a first page
		// of 20 and one older row. Example: i = 0 gives createTime 20240101090000000 and i = 18
		// gives 20240119090000000.
		for (int i = 0; i < 19; i++) {
			JsonObject o = stub.find("merchants", "merchantId", "301").deepCopy();
			o.addProperty("merchantId", String.valueOf(400 + i));
			o.addProperty("createTime", String.format("202401%02d090000000", i + 1));
			stub.list("merchants").add(o);
		}
		NearShopListActivity shops = launch(NearShopListActivity.class, new Intent(app(), NearShopListActivity.class)
				.putExtra("title", "桶装水").putExtra("categoryId", "31"));
		waitUntil("the first page", () -> shops.mListAdapter.getCount() == 20);
		// After a failed load-more, the refresh must leave exactly the 20 rows of the first page,
		// not a doubled or mixed list.
		failPageThenRefresh("merchant/list", shops.mListView);
		assertEquals(20, shops.mListAdapter.getCount());
		// The next page holds only the single remaining shop, so the count goes from 20 to 21.
		scrollToEnd(shops.mListView);
		waitUntil("the older page", () -> shops.mListAdapter.getCount() == 21);
	}

	@Test
	public void shopDetailShowsHoursAddressAndDescriptionAndRetriesAFailedLoad() throws Exception {
		NearShopDetailActivity detail = launch(NearShopDetailActivity.class,
				new Intent(app(), NearShopDetailActivity.class).putExtra("merchantId", "303"));
		waitUntil("the shop", () -> text(detail, R.id.shop_name).equals("平安开锁"));
		assertEquals("营业时间：00:00-23:59", text(detail, R.id.work_time));
		assertEquals("地址：阳光花园东门", text(detail, R.id.shop_address));
		assertEquals("021-55507788", text(detail, R.id.shop_phone));
		assertEquals("公安备案，开锁、换锁芯、配钥匙。", text(detail, R.id.shop_detail));
		// Tapping the phone number asks before dialing, just as the list's call button does.
		click(detail, R.id.shop_phone);
		dialogSaying("021-55507788").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("tel://021-55507788", nextStarted(detail).getDataString());

		// Merchant 999 is unknown to the stub, so the load fails and the dialog offers a retry.
		NearShopDetailActivity gone = launch(NearShopDetailActivity.class,
				new Intent(app(), NearShopDetailActivity.class).putExtra("merchantId", "999"));
		dialogSaying("加载失败").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Three get calls are expected: one for 303, the failed one for 999 and the retry, so
		// index 2 is the retry and it must still ask for 999.
		waitForCalls("merchant/get", 3);
		assertEquals("999", sent("merchant/get").get(2).get("merchantId").getAsString());
		// The retry fails as well, so the name field stays empty.
		assertEquals("", text(gone, R.id.shop_name));
	}

	// ------------------------------------------------------------------ notices

	@Test
	public void noticesMarkUnreadAndOpenTheirPageOrTheirContent() throws Exception {
		BulletinActivity notices = openIcon("6", "公告", BulletinActivity.class);
		assertEquals("物业公告", text(notices, R.id.title));
		waitUntil("notices", () -> notices.mListAdapter.getCount() == 3);
		// The notice list is requested for the current property 1111, not for the estate.
		assertEquals("1111", sent("content/list").get(0).get("propertyId").getAsString());
		ListView list = notices.mListView;
		assertEquals("端午节包粽子活动报名", text(shown(list, 0), R.id.new_title));
		// The second text of a row shows the notice's publish time.
		assertEquals("2024-03-05 10:00:00", text(shown(list, 0), R.id.new_content));
		assertEquals("关于3月5日小区停水的通知", text(shown(list, 1), R.id.new_title));
		// The dot marks unread notices: it is shown on the second row and hidden on the third.
		assertEquals(View.VISIBLE, shown(list, 1).findViewById(R.id.new_point).getVisibility());
		assertEquals(View.INVISIBLE, shown(list, 2).findViewById(R.id.new_point).getVisibility());

		// The first notice opens its own page URL, while the second opens the content view by
		// contentId in bulletin-detail mode.
		tap(list, 0);
		Intent page = nextStarted(notices);
		assertEquals("http://www.community.example/stub/page/notice_702.html", page.getStringExtra("url"));
		tap(list, 1);
		Intent content = nextStarted(notices);
		assertEquals(WebViewActivity.class.getName(), content.getComponent().getClassName());
		assertTrue(content.getBooleanExtra("isBulletinDetail", false));
		assertEquals("701", content.getStringExtra("contentId"));
		// The tapped row loses its unread dot once the tap has been handled.
		waitUntil("the row marked read", () -> shown(list, 1).findViewById(R.id.new_point).getVisibility() == View.INVISIBLE);

		// The content view takes its title from the notice, fetches it by contentId, and the stub
		// records user 10001 in readBy.
		WebViewActivity web = launch(WebViewActivity.class, content);
		assertEquals("关于3月5日小区停水的通知", text(web, R.id.navbar_top_titleview));
		waitForCalls("content/get", 1);
		assertEquals("701", sent("content/get").get(0).get("contentId").getAsString());
		JsonObject stored = stub.find("notices", "contentId", "701");
		waitUntil("read by the user", () -> stored.getAsJsonArray("readBy").size() == 1);
		assertEquals("10001", stored.getAsJsonArray("readBy").get(0).getAsString());
	}

	@Test
	public void noticesPageByPublishTime() throws Exception {
		// Thirty-seven notices a minute apart: i = 0 gives publishTime 20240401090000000 and i =
		// 36 gives 20240401093600000, so 通知36 is the newest and heads the list.
		for (int i = 0; i < 37; i++) {
			JsonObject n = new JsonObject();
			n.addProperty("contentId", String.valueOf(600 + i));
			n.addProperty("commId", "501");
			n.addProperty("title", "通知" + i);
			n.addProperty("category", "1");
			n.addProperty("publishTime", String.format("2024040109%02d00000", i));
			stub.list("notices").add(n);
		}
		BulletinActivity notices = launch(BulletinActivity.class, new Intent(app(), BulletinActivity.class));
		// The first page holds 通知36 down to 通知17.
		waitUntil("a page", () -> notices.mListAdapter.getCount() == 20);
		assertEquals("通知36", text(shown(notices.mListView, 0), R.id.new_title));
		// a load-more that fails: the refresh after it shows the first page once
		failPageThenRefresh("content/list", notices.mListView);
		assertEquals(20, notices.mListAdapter.getCount());
		scrollToEnd(notices.mListView);
		waitUntil("the next page", () -> notices.mListAdapter.getCount() == 40);
		// Request 3 is the load-more after the first page, the failed page and the refresh. Its
		// maxTime is the publish time of the last row shown, 通知17, which is 20240401091700000.
		JsonObject more = sent("content/list").get(3);
		assertEquals("20240401091700000", more.get("maxTime").getAsString());
		assertEquals(20, more.get("pageSize").getAsInt());
		// The 40 rows are the 37 added notices plus the three seeded ones. The next load-more
		// sends the oldest row's time, 20240220083000000, gets nothing back, and the count stays
		// at 40.
		scrollToEnd(notices.mListView);
		waitUntil("no more", () -> toast().equals("没有更多数据了"));
		assertEquals(40, notices.mListAdapter.getCount());
		assertEquals("20240220083000000", sent("content/list").get(4).get("maxTime").getAsString());
	}

	// ------------------------------------------------------------------ handbook

	@Test
	public void handbookListsTheEstateEntriesAndOpensTheirPage() throws Exception {
		PropertyGuideActivity guide = openIcon("9", "物业指南", PropertyGuideActivity.class);
		assertEquals("物业指南", text(guide, R.id.navbar_top_titleview));
		PullToRefreshListView list = (PullToRefreshListView) guide.findViewById(R.id.pullto_listview);
		// The adapter count includes the list's header and footer views, so two entries means 2
		// plus those.
		waitUntil("entries", () -> list.getAdapter().getCount() == 2 + list.getHeaderViewsCount() + list.getFooterViewsCount());
		assertEquals("501", sent("handbook/list").get(0).get("commId").getAsString());
		assertEquals("装修须知", text(shown(list, 0), R.id.list_titleview));
		// The second entry opens its handbook page in WebViewActivity with the handbook title.
		tap(list, 1);
		Intent page = nextStarted(guide);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.community.example/stub/page/handbook_902.html", page.getStringExtra("url"));
		assertEquals("物业指南", page.getStringExtra("title"));

		// a link followed on the page, then the back key: the page before shows again
		WebViewActivity web = launch(WebViewActivity.class, page);
		WebView view = (WebView) web.findViewById(R.id.webview_appsinfo);
		// Two history entries make the back key go back within the page. One down/up pair should
		// go back once and leave the activity open.
		shadowOf(view).pushEntryToHistory(page.getStringExtra("url"));
		shadowOf(view).pushEntryToHistory("http://www.community.example/stub/page/handbook_901.html");
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(web.isFinishing());
		assertEquals(1, shadowOf(view).getGoBackInvocations());
	}

	// ------------------------------------------------------------------ meter readings

	private static ViewGroup tabs(WECSubmitActivity wec) {
		return (ViewGroup) wec.findViewById(R.id.wec_tabbar);
	}

	private static void typeAndSubmit(WECSubmitActivity wec, String value) {
		type(wec, R.id.input_num, value);
		click(wec, R.id.wec_submit);
	}

	@Test
	public void meterTabsShowTheLastReadingAndSubmitANewOne() throws Exception {
		// The screen opens with two meter tabs and shows the last reading of the first tab, 120.5,
		// with its time.
		WECSubmitActivity wec = openIcon("91", "抄表", WECSubmitActivity.class);
		assertEquals("抄水电煤", text(wec, R.id.title));
		assertEquals(2, tabs(wec).getChildCount());
		assertEquals("水表", ((TextView) tabs(wec).getChildAt(0)).getText().toString());
		assertEquals("电表", ((TextView) tabs(wec).getChildAt(1)).getText().toString());
		waitUntil("the last reading", () -> text(wec, R.id.last_num).equals("120.5"));
		assertEquals("2024-03-01 08:30:00", text(wec, R.id.update_date));

		typeAndSubmit(wec, "130");
		waitUntil("the reading stored", () -> toast().equals("读数提交成功"));
		// The add request carries the current property, meterType 1 of the first tab, and 130 as a
		// number.
		JsonObject add = sent("meterReading/add").get(0);
		assertEquals("1111", add.get("propertyId").getAsString());
		assertEquals("1", add.get("meterType").getAsString());
		assertEquals(130.0, add.get("reading").getAsDouble(), 0);
		// The stub appends the new reading after the seeded one at index 0. Its updateTime has 17
		// characters, the same length as seeded times such as 20240310083000000.
		JsonObject stored = stub.list("meterReadings").get(1).getAsJsonObject();
		assertEquals("130", stored.get("reading").getAsString());
		assertEquals(17, stored.get("updateTime").getAsString().length());
		// A successful submit clears the input and reloads the last reading, which becomes 130.
		assertEquals("", text(wec, R.id.input_num));
		waitUntil("the new last reading", () -> text(wec, R.id.last_num).equals("130"));
		// The refusal is checked without waiting, so the form rejects 125 below 130 before any
		// request is sent.
		typeAndSubmit(wec, "125");
		assertEquals("本次读数不能小于上次读数", toast());

		// Requests so far: the first load, the reload after the submit, and now the second tab, so
		// index 2 must ask for meterType 2.
		tabs(wec).getChildAt(1).performClick();
		waitForCalls("meterReading/last", 3);
		assertEquals("2", sent("meterReading/last").get(2).get("meterType").getAsString());
		// No power reading is stored yet, so the last value shows 0 and the date is empty.
		waitUntil("no reading yet", () -> text(wec, R.id.last_num).equals("0"));
		assertEquals("", text(wec, R.id.update_date));
	}

	@Test
	public void meterFormChecksTheValueAndTheServiceRefusesOneBelowTheLast() throws Exception {
		WECSubmitActivity wec = launch(WECSubmitActivity.class, new Intent(app(), WECSubmitActivity.class));
		waitUntil("the last reading", () -> text(wec, R.id.last_num).equals("120.5"));
		// Each invalid value is refused locally: an empty value, one above the 1000000 limit, and
		// "." (not a number).
		typeAndSubmit(wec, "");
		assertEquals("请输入本次读数", toast());
		typeAndSubmit(wec, "1000001");
		assertEquals("请输入正确的读数（不超过1000000）", toast());
		// The reset clears the last toast, so the next check sees a fresh toast with the same text
		// rather than the old one.
		ShadowToast.reset();
		typeAndSubmit(wec, ".");
		assertEquals("请输入正确的读数（不超过1000000）", toast());
		// A value of 100 is below the last reading of 120.5.
		typeAndSubmit(wec, "100");
		assertEquals("本次读数不能小于上次读数", toast());
		// None of these refused values reached the service.
		assertEquals(0, sent("meterReading/add").size());

		// a newer reading stored meanwhile: the form's last one is older, the service refuses
		JsonObject newer = stub.list("meterReadings").get(0).getAsJsonObject().deepCopy();
		// The newer reading of 150 is stored after the form loaded 120.5. The value 140 passes the
		// form's check, but the service refuses it and names 150.
		newer.addProperty("reading", "150");
		newer.addProperty("updateTime", "20240310083000000");
		stub.list("meterReadings").add(newer);
		typeAndSubmit(wec, "140");
		waitUntil("the refusal", () -> toast().equals("本次读数不能小于上次读数150"));
		// Only the seeded reading and the newer one remain; the refused 140 was never stored.
		assertEquals(2, stub.list("meterReadings").size());
	}

	@Test
	public void meterWithoutTypesShowsNoServiceAndAFailedLoadOffersRetry() throws Exception {
		JsonObject estate = stub.property("1000");
		// With an empty meter-type list, the screen shows its no-service view and hides the form.
		estate.addProperty("meterReadingType", "");
		// The login is repeated and the property array cleared, as in logIn, so the screen sees
		// the changed estate.
		loginAsSeedUser();
		DataLoader.getInstance().setPropertyArr(null);
		WECSubmitActivity none = launch(WECSubmitActivity.class, new Intent(app(), WECSubmitActivity.class));
		assertEquals(View.VISIBLE, none.findViewById(R.id.wec_no_service).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.wec_content_layout).getVisibility());

		// the app still lists water and power, the service only power now
		estate.addProperty("meterReadingType", "1,2");
		// At login the estate lists "1,2"; the value is then set to "2" before launching, so the
		// first load fails and offers a retry.
		loginAsSeedUser();
		DataLoader.getInstance().setPropertyArr(null);
		estate.addProperty("meterReadingType", "2");
		WECSubmitActivity wec = launch(WECSubmitActivity.class, new Intent(app(), WECSubmitActivity.class));
		AlertDialog failed = dialogSaying("加载失败");
		// The value is restored before the retry, so the second request succeeds and shows 120.5;
		// exactly two last-reading requests are made.
		estate.addProperty("meterReadingType", "1,2");
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the last reading", () -> text(wec, R.id.last_num).equals("120.5"));
		assertEquals(2, sent("meterReading/last").size());
	}

	// ------------------------------------------------------------------ complaints

	@Test
	public void complaintAddOpensPublishAsFeedback() throws Exception {
		FeedbackActivity feedback = openIcon("53", "投诉", FeedbackActivity.class);
		assertEquals("投诉建议", text(feedback, R.id.navbar_top_titleview));
		// The add button is visible and opens PublishActivity as feedback, with no category extra.
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.add).getVisibility());
		click(feedback, R.id.add);
		Intent publish = nextStarted(feedback);
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals(PublicType.Type_Feedback, publish.getSerializableExtra("type"));
		assertFalse(publish.hasExtra("category"));
	}
}
