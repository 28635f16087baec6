/*
 * Tests the publish screen for each kind of content against the stub service, including the
 * picture picking and uploading around it. setUp registers a content provider for the media
 * authority so photo() can list JPEG files as camera pictures. It also listens for events and logs
 * in the seed user. Helpers open PublishActivity with a type and optional category. They drive the
 * add-picture dialog and the album or camera round trip, then wait on the static Bimp state and
 * the picture grid. Each test taps publish and reads the stored record from the stub with
 * last(...); tearDown destroys every screen kept in screens and closes the database.
 */
package com.ralrerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrerio.db.DBManager;
import com.ralrerio.handler.CacheHandler;
import com.ralrerio.layout.libspic.Bimp;
import com.ralrerio.layout.libspic.PhotoAlbumActivity;
import com.ralrerio.model.PublicType;
import com.ralrerio.stub.PublishCalls;
import com.ralrerio.stub.ServiceStub;

/** PublishActivity: posts, market items, repairs, complaints and help requests, with pictures. */
public class PublishTest extends AppTestBase {

	/** The phone's media store: rows the media scanner would hold for the pictures on the card. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows are kept in insertion order; a row's id is its position plus one.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The returned id is the new row count, so the first insert gets 1, matching the _ID
			// that query reports for it.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Thumbnail URIs get an empty cursor. Every other URI lists all rows newest first;
			// after three inserts the order is ids 3, 2, 1.
			if (!uri.getPath().contains("thumbnails")) {
				for (int i = rows.size() - 1; i >= 0; i--) {
					Object[] row = new Object[projection.length];
					for (int c = 0; c < projection.length; c++) {
						// _ID comes from the row position; every other requested column is copied
						// from the stored values, null when that key was never put.
						row[c] = projection[c].equals(MediaStore.Images.Media._ID) ? i + 1 : rows.get(i).get(projection[c]);
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private LoginActivity loginActivity;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		// MediaStore URIs use the media authority, so content resolver calls on
		// EXTERNAL_CONTENT_URI reach MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		listenToEvents();
		// The login screen is kept so a test can take the MainActivity Intent it started.
		loginActivity = loginAsSeedUser();
	}

	@After
	public void tearDown() {
		// Each screen opened through open, or added by a test, is paused, stopped and destroyed in
		// that order.
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		DBManager.getInstance().closeSQLiteDatabase();
	}

	/** A JPEG of w x h written to the file, as a camera would. */
	private static File jpeg(File file, int w, int h, int rgb) throws Exception {
		// Creates missing folders such as DCIM/Camera before writing.
		file.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// XOR with x*3+y makes the pixels differ across the image; for example, pixel (2,
				// 1) gets rgb ^ 7.
				img.setRGB(x, y, rgb ^ (x * 3 + y));
			}
		}
		ImageIO.write(img, "jpg", file);
		return file;
	}

	/** A picture in the camera folder of the card, registered in the media store. */
	private static String photo(String name, int w, int h) throws Exception {
		File file = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name), w, h, 0x3366cc);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.BUCKET_ID, "camera");
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		// DATE_MODIFIED is stored in seconds, so the millisecond clock is divided by 1000.
		values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		// The insert lands in MediaProvider, which lists this picture before every earlier one.
		app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getAbsolutePath();
	}

	private PublishActivity open(PublicType type, String category) {
		Intent intent = new Intent(app(), PublishActivity.class).putExtra("type", type);
		if (category != null) {
			intent.putExtra("category", category);
		}
		ActivityController<PublishActivity> screen = Robolectric.buildActivity(PublishActivity.class, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private static GridView grid(Activity activity, int id) {
		return (GridView) activity.findViewById(id);
	}

	/** Taps the "add picture" cell and the dialog's item (dialog_item1 camera / item2 album). */
	private static Intent addPictureWith(PublishActivity publish, int item) {
		GridView grid = grid(publish, R.id.public_gridView);
		// The last cell of the picture grid is the add-picture cell.
		tapItem(grid, grid.getAdapter().getCount() - 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(item).performClick();
		// The item click must close the dialog before the next Intent is read.
		assertTrue(!dialog.isShowing());
		return nextStarted(publish);
	}

	/** Picks the given pictures of the first album in PhotoAlbumActivity and returns to publish. */
	private static void pickFromAlbum(PublishActivity publish, int... positions) {
		Intent intent = addPictureWith(publish, R.id.dialog_item2);
		assertEquals(PhotoAlbumActivity.class.getName(), intent.getComponent().getClassName());
		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
		// Position 0 of the album list opens the first album; the later taps select pictures in it
		// by position, newest first.
		tapItem(grid(album, R.id.gridview), 0);
		for (int p : positions) {
			tapItem(grid(album, R.id.gridview), p);
		}
		click(album, R.id.bt);
		assertTrue(album.isFinishing());
		// Hands the album's result code back to the publish screen as if the album had returned,
		// with no data Intent.
		shadowOf(publish).receiveResult(intent, shadowOf(album).getResultCode(), null);
	}

	private void waitForPictures(PublishActivity publish, int count) {
		// Waits until Bimp.max equals count and the grid shows count pictures plus the add cell,
		// capped at 9 cells. For example, 2 pictures give 3 cells, while 9 pictures give 9 cells
		// with no add cell.
		waitUntil(count + " pictures", () -> Bimp.max == count && grid(publish, R.id.public_gridView).getAdapter().getCount() == Math.min(count + 1, 9));
	}

	/** Types into the field as a user would, leaving the cursor at the end. */
	private static void typeText(Activity activity, int id, String text) {
		type(activity, id, text);
		EditText edit = (EditText) activity.findViewById(id);
		edit.setSelection(edit.length());
	}

	private static void publish(PublishActivity publish) {
		click(publish, R.id.navbar_top_textview_right);
	}

	private static String fileKey(String url) {
		// Keeps what follows "/stub/", the key stub.files uses; for example, ".../stub/a/b.jpg"
		// gives "a/b.jpg".
		return url.substring(url.indexOf("/stub/") + "/stub/".length());
	}

	/** The texts shown in a view and its children. */
	private static String texts(View view) {
		// Each TextView contributes its text followed by "|", groups concatenate their children
		// depth first, and any other view gives "".
		if (view instanceof TextView) return ((TextView) view).getText().toString() + "|";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void postWithEmojiAndAlbumPicturesTopsTheHomeFeed() throws Exception {
		// Album order is newest first: IMG_003 is at position 0, IMG_002 at 1 and IMG_001 at 2.
		String a = photo("IMG_001.jpg", 800, 600);
		photo("IMG_002.jpg", 640, 480);
		String c = photo("IMG_003.jpg", 1200, 1600);
		MainActivity main = launch(MainActivity.class, nextStarted(loginActivity));
		ListView feed = (ListView) main.findViewById(R.id.pullto_listview);
		// The feed counts header and footer views, so it has content only once its count exceeds
		// both.
		waitUntil("the home feed", () -> feed.getCount() > feed.getHeaderViewsCount() + feed.getFooterViewsCount());
		((ViewGroup) main.findViewById(R.id.layout_tabbar)).getChildAt(2).performLongClick();
		// A long click on the third tab-bar child starts the publish screen.
		Intent intent = nextStarted(main);
		ActivityController<PublishActivity> screen = Robolectric.buildActivity(PublishActivity.class, intent).setup();
		screens.add(screen);
		PublishActivity publish = screen.get();
		typeText(publish, R.id.public_editview, "今天小区的花开了");
		click(publish, R.id.public_emojiview);
		waitUntil("emoji panel", () -> publish.findViewById(R.id.public_emoji_layout).isShown());
		ViewPager pager = (ViewPager) publish.findViewById(R.id.viewpager);
		// Taps the first emoji of the panel's first page, which appends its characters after the
		// typed text.
		tapItem((GridView) pager.getChildAt(0), 0);

		// Positions 2 then 0 select IMG_001 and IMG_003, so Bimp.drr holds a then c.
		pickFromAlbum(publish, 2, 0);
		waitForPictures(publish, 2);
		assertEquals(a, Bimp.drr.get(0));
		assertEquals(c, Bimp.drr.get(1));
		publish(publish);
		waitUntil("publish to finish", publish::isFinishing);

		JsonObject post = last("newsfeeds");
		assertEquals("今天小区的花开了\uD83D\uDE00", post.get("content").getAsString());
		assertEquals("1", post.get("category").getAsString());
		assertEquals("501", post.get("commId").getAsString());
		assertEquals("10001", post.get("publishUserId").getAsString());
		String[] urls = post.get("picUrl").getAsString().split(",");
		assertEquals(2, urls.length);
		// Names carry the uploaded size: 800x600 stays as it is, while the 1200x1600 picture is
		// expected as 600x800.
		assertTrue(urls[0], urls[0].endsWith("_800x600.jpg"));
		assertTrue(urls[1], urls[1].endsWith("_600x800.jpg"));
		// A second stored file with "_M" before the extension must exist for the second picture.
		assertNotNull(stub.files.get(fileKey(urls[1]).replace(".jpg", "_M.jpg")));
		// Builds the first row after the headers; the "|" prefix requires the post text to begin a
		// TextView's text.
		String top = texts(feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed));
		assertTrue(top, top.contains("|今天小区的花开了"));
	}

	@Test
	public void freshPostTakesUpToNinePicturesAndDropsAMarkedOne() throws Exception {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			paths.add(photo("IMG_1" + i + ".jpg", 160, 120));
		}
		// MainActivity opens the screen after its own album round: 8 pictures already chosen
		Bimp.drr.addAll(paths.subList(0, 8));
		PublishActivity publish = open(PublicType.Type_Fresh, null);
		waitForPictures(publish, 8);
		typeText(publish, R.id.public_editview, "周末跳蚤市场的照片");

		// newest first in the album: positions 0 and 1 are IMG_19 and IMG_18
		pickFromAlbum(publish, 0, 1);
		assertEquals(String.format(app().getString(R.string.public_posts_pic_9), "9"), ShadowToast.getTextOfLatestToast());
		waitForPictures(publish, 9);
		assertEquals(9, grid(publish, R.id.public_gridView).getAdapter().getCount());
		assertEquals(paths.get(9), Bimp.drr.get(8));

		// the first one is looked at, marked and dropped
		tapItem(grid(publish, R.id.public_gridView), 0);
		// Tapping a picture opens a popup viewer; its mark view switches from the btn_choose to
		// the btn_choose2 background when clicked.
		PopupWindow viewer = shadowOf(app()).getLatestPopupWindow();
		View mark = viewer.getContentView().findViewById(R.id.photoview_colorview);
		assertEquals(R.drawable.btn_choose, shadowOf(mark.getBackground()).getCreatedFromResId());
		mark.performClick();
		assertEquals(R.drawable.btn_choose2, shadowOf(mark.getBackground()).getCreatedFromResId());
		viewer.dismiss();
		// Dismissing the viewer drops the marked first picture, so the list shifts and IMG_11
		// becomes first.
		waitForPictures(publish, 8);
		assertEquals(paths.get(1), Bimp.drr.get(0));
		publish(publish);
		waitUntil("publish to finish", publish::isFinishing);
		assertEquals(8, last("newsfeeds").get("picUrl").getAsString().split(",").length);
	}

	@Test
	public void failedUploadOffersRetry() throws Exception {
		// Every upload is answered with an error, so publishing stops at the failure dialog
		// without creating a post.
		stub.route("file/upload", true, call -> ServiceStub.error(1, "服务器繁忙"));
		int posts = stub.list("newsfeeds").size();
		// A picture written to the camera path is put straight into Bimp.drr, as the camera round
		// trip would leave it.
		Bimp.drr.add(jpeg(CacheHandler.getCameraImgPath(app()), 640, 480, 0x99cc33).getAbsolutePath());
		PublishActivity publish = open(PublicType.Type_Fresh, null);
		waitForPictures(publish, 1);
		typeText(publish, R.id.public_editview, "楼下新开了一家面包店");
		publish(publish);
		AlertDialog dialog = waitForDialog();
		assertEquals(app().getString(R.string.publish_pic_fail), String.valueOf(shadowOf(dialog).getMessage()));
		assertEquals(posts, stub.list("newsfeeds").size());

		// After PublishCalls.register, the retry from the dialog's positive button uploads and
		// posts, as the final assertion checks.
		PublishCalls.register(stub);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("publish to finish", publish::isFinishing);
		assertTrue(last("newsfeeds").get("picUrl").getAsString().endsWith("_640x480.jpg"));
	}

	@Test
	public void marketItemWithChosenTypeAndPrice() {
		PublishActivity publish = open(PublicType.Type_Market, null);
		GridView types = grid(publish, R.id.public_market_gridView);
		// Four market types must load before one can be chosen.
		waitUntil("market types", () -> types.getAdapter().getCount() == 4);
		assertTrue(publish.findViewById(R.id.public_type_market).isShown());
		// Position 1 of the type grid is sent as typeId 2.
		tapItem(types, 1);
		typeText(publish, R.id.public_editview, "九成新儿童自行车一辆");
		type(publish, R.id.public_market_editview, "120");
		publish(publish);
		AlertDialog dialog = waitForDialog();
		assertEquals(app().getString(R.string.public_hint_market_success_content), String.valueOf(shadowOf(dialog).getMessage()));
		// The success dialog must be confirmed before the screen finishes.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("publish to finish", publish::isFinishing);

		JsonObject item = last("fmarketItems");
		assertEquals("2", item.get("typeId").getAsString());
		assertEquals("120", item.get("itemPrice").getAsString());
		assertEquals("九成新儿童自行车一辆", item.get("itemDesc").getAsString());
		assertEquals("501", item.get("commId").getAsString());
		assertEquals("10001", item.get("customerId").getAsString());
	}

	@Test
	public void publicRepairWithCameraPhoto() throws Exception {
		// The category extra "1" is sent unchanged as the repair's category.
		PublishActivity publish = open(PublicType.Type_Repairs, "1");
		assertEquals(app().getString(R.string.public_repair),
				((TextView) publish.findViewById(R.id.public_type_repairs)).getText().toString());
		typeText(publish, R.id.public_editview, "3号楼电梯按键失灵");
		int[][] sizes = { { 1600, 1200 }, { 900, 1200 } };
		for (int i = 0; i < sizes.length; i++) {
			Intent camera = addPictureWith(publish, R.id.dialog_item1);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The camera is simulated by writing a JPEG to the path of the EXTRA_OUTPUT URI before
			// RESULT_OK is delivered.
			jpeg(new File(output.getPath()), sizes[i][0], sizes[i][1], 0xcc6633);
			shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
			waitForPictures(publish, i + 1);
		}
		publish(publish);
		waitUntil("publish to finish", publish::isFinishing);

		assertEquals(app().getString(R.string.repair_submit_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		JsonObject repair = last("repairs");
		assertEquals("1", repair.get("category").getAsString());
		assertEquals("1111", repair.get("propertyId").getAsString());
		assertEquals("3号楼电梯按键失灵", repair.get("content").getAsString());
		assertEquals("1", repair.get("status").getAsString());
		String[] urls = repair.get("picUrl").getAsString().split(",");
		assertEquals(2, urls.length);
		// 1600x1200 is expected as 800x600 and 900x1200 as 600x800.
		assertTrue(urls[0], urls[0].endsWith("_800x600.jpg"));
		assertTrue(urls[1], urls[1].endsWith("_600x800.jpg"));
	}

	@Test
	public void complaintFromFeedbackIsCategoryThree() {
		// FeedbackActivity sends no category
		PublishActivity publish = open(PublicType.Type_Feedback, null);
		assertEquals(app().getString(R.string.repair_feedback),
				((TextView) publish.findViewById(R.id.public_type_repairs)).getText().toString());
		typeText(publish, R.id.public_editview, "晚上广场舞音乐声音太大");
		publish(publish);
		waitUntil("publish to finish", publish::isFinishing);
		JsonObject complaint = last("repairs");
		// With no category extra, a feedback is stored as category 3 with an empty picUrl.
		assertEquals("3", complaint.get("category").getAsString());
		assertEquals("", complaint.get("picUrl").getAsString());
	}

	@Test
	public void helpRequestReachesTheHomeFeedAsCategoryThree() throws Exception {
		PublishActivity publish = open(PublicType.Type_GetHelp, null);
		typeText(publish, R.id.public_editview, "谁家有梯子借用一下");
		publish(publish);
		waitUntil("publish to finish", publish::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());

		JsonObject favour = last("favours");
		assertEquals("谁家有梯子借用一下", favour.get("content").getAsString());
		assertEquals("501", favour.get("commId").getAsString());
		// The payload of event 10 carries the home-feed item, which must point at the new favour
		// through objId.
		JSONObject feed = ((JSONObject) event(10)).getJSONObject("item").getJSONObject("newsfeed");
		assertEquals("3", feed.getString("category"));
		assertEquals(favour.get("favourId").getAsString(), feed.getString("objId"));
	}

	@Test
	public void formChecksStopThePublish() {
		PublishActivity publish = open(PublicType.Type_PlainText, null);
		String[][] cases = { { "", "publish_content_null" }, { "    ", "publish_content_null" },
				{ "你好啊", "publish_content_low" }, { new String(new char[1001]).replace('\0', '字'), "publish_content_large" } };
		for (String[] c : cases) {
			typeText(publish, R.id.public_editview, c[0]);
			publish(publish);
			// Resolves the string resource by its name at run time, so each case can name its
			// expected message.
			int id = app().getResources().getIdentifier(c[1], "string", app().getPackageName());
			// The input is the assertion message, so a failure shows which case broke.
			assertEquals(c[0], app().getString(id), ShadowToast.getTextOfLatestToast());
		}
		PublishActivity market = open(PublicType.Type_Market, null);
		typeText(market, R.id.public_editview, "旧书桌一张自提");
		publish(market);
		assertEquals(app().getString(R.string.publish_price_null), ShadowToast.getTextOfLatestToast());
		assertTrue(!publish.isFinishing() && !market.isFinishing());
		// No request ending in /add may have reached the stub, showing every check stopped before
		// sending.
		for (JsonObject r : stub.requests) {
			assertTrue(r.toString(), !r.get("path").getAsString().endsWith("/add"));
		}
	}
}
