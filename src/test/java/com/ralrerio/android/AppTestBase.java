package com.ralrerio.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrerio.db.DBManager;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.libspic.Bimp;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.stub.ServiceStub;

/**
 * Runs each test against a fresh service stand-in in this JVM, reached through the proxy setting,
 * as the app reaches its service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogActivity.class)
public abstract class AppTestBase {
	public static final String PHONE = "13800000001";
	public static final String PASSWORD = "123456";

	protected ServiceStub stub;

	@Before
	public void startStub() throws Exception {
		loginStarted = null;
		// each test is a fresh process: the app's singletons start empty
		ReflectionHelpers.setStaticField(DataLoader.class, "dataLoader", null);
		ReflectionHelpers.setStaticField(EventManager.class, "mEventManager", null);
		ReflectionHelpers.setStaticField(DBManager.class, "db", null);
		ReflectionHelpers.setStaticField(DBManager.class, "mDBManager", null);
		Bimp.drr = new ArrayList<String>();
		Bimp.bmp = new ArrayList<Bitmap>();
		Bimp.base64Arr = new ArrayList<String>();
		Bimp.max = 0;
		Bimp.imgMaxSize = 9;
		stub = ServiceStub.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
	}

	@After
	public void stopStub() {
		if (eventHandler != null) {
			EventManager.getInstance().removeHandlerListenner(eventHandler);
		}
		stub.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (and its delayed posts) until the condition holds. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The main screen that loginAsSeedUser's login opened, kept aside so that no later wait takes it. */
	private static Intent loginStarted;

	/** The next activity the given one started, waiting for it. */
	protected static Intent nextStarted(final Activity activity) {
		if (activity instanceof LoginActivity && loginStarted != null) {
			Intent main = loginStarted;
			loginStarted = null;
			return main;
		}
		final Intent[] next = new Intent[1];
		waitUntil("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		assertNotNull(edit);
		edit.setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	/** Logs the seed user in through the login screen, as a user would. */
	protected LoginActivity loginAsSeedUser() {
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		type(login, R.id.login_phone_num, PHONE);
		type(login, R.id.login_user_pwd, PASSWORD);
		click(login, R.id.login_btn);
		waitUntil("login to finish", login::isFinishing);
		Intent main = nextStarted(login);
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// nothing else started before the test goes on
		}
		loginStarted = main;
		return login;
	}

	/** The params of every call the stand-in received on a path, in order. */
	protected List<JsonObject> sent(String path) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		synchronized (stub.requests) {
			for (JsonObject r : stub.requests) {
				if (path.equals(r.get("path").getAsString())) {
					out.add(r.getAsJsonObject("params"));
				}
			}
		}
		return out;
	}

	/** How many calls on a path the stand-in received, with key = value when a key is given. */
	protected int calls(String path, String key, String value) {
		int n = 0;
		for (JsonObject p : sent(path)) {
			if (key == null || (p.has(key) && value.equals(p.get(key).getAsString()))) {
				n++;
			}
		}
		return n;
	}

	/** Scrolls a list to its end, as a user asking for more. */
	protected static void scrollToEnd(ListView list) {
		// the first layout after a data change may lay the list out from its top: the selection is set again
		for (int tries = 0; tries < 3; tries++) {
			list.setSelection(list.getCount() - 2);
			layOut(list);
			if (list.getLastVisiblePosition() >= list.getCount() - 1) {
				break;
			}
		}
		if (list instanceof PullToRefreshListView) {
			((PullToRefreshListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		}
	}

	private static void layOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** The next call on a path gets a service error; later ones are answered as before. */
	protected void failNext(String path) {
		ServiceStub real = new ServiceStub(stub.state);
		real.tokens.putAll(stub.tokens);
		int[] calls = { 0 };
		stub.route(path, true, call -> calls[0]++ == 0 ? ServiceStub.error(1, "服务器繁忙") : real.dispatch(path, call.body, call.token));
	}

	/** A load-more that fails with the service out of reach, for a path that other calls share. */
	protected void failLoadMoreOutOfReach(ListView list) {
		int toasts = ShadowToast.shownToastCount();
		System.setProperty("http.proxyPort", "1");
		scrollToEnd(list);
		waitUntil("the failure", () -> ShadowToast.shownToastCount() > toasts);
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
	}

	/** A load-more that gets a service error, then a pull to refresh. */
	protected void failPageThenRefresh(String path, PullToRefreshListView list) {
		int toasts = ShadowToast.shownToastCount();
		failNext(path);
		scrollToEnd(list);
		waitUntil("the failure", () -> ShadowToast.shownToastCount() > toasts);
		refresh(list);
	}

	/** Pulls the list down to refresh and waits for the answer to land. */
	protected static void refresh(PullToRefreshListView list) {
		TextView updated = (TextView) list.findViewById(R.id.head_lastUpdatedTextView);
		updated.setText("");
		list.startRefresh();
		waitUntil("the refresh", () -> updated.getText().length() > 0);
	}

	protected static HashMap<String, Object> params(Object... keyValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	protected static String str(int id, Object... args) {
		return app().getString(id, args);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	protected static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The showing alert dialog (not a loading one), waiting for it. */
	protected static AlertDialog waitForDialog() {
		final AlertDialog[] dialog = new AlertDialog[1];
		waitUntil("a dialog", () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()
				&& !(dialog[0] instanceof ProgressDialog));
		return dialog[0];
	}

	/** The latest alert dialog, once it shows the message. */
	protected static AlertDialog dialogSaying(String message) {
		waitUntil("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The list's own adapter, without its header and footer rows. */
	protected static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Rows shown by a list, without its header and footer rows. */
	protected static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Row i as the list's adapter binds it. */
	protected static View row(ListView list, int i) {
		View v = adapter(list).getView(i, null, list);
		v.measure(0, 0);
		return v;
	}

	/** Taps the cell at position as laid out on the screen. */
	protected static void tapItem(AdapterView<?> grid, int position) {
		waitUntil("cell " + position, () -> grid.getChildAt(position - grid.getFirstVisiblePosition()) != null);
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
	}

	/** The last row of a state list of the stand-in. */
	protected JsonObject last(String list) {
		JsonArray arr = stub.list(list);
		assertTrue(list + " is empty", arr.size() > 0);
		return arr.get(arr.size() - 1).getAsJsonObject();
	}

	/** The app's events since listenToEvents, as { what, first object }. */
	private final List<Object[]> events = new ArrayList<Object[]>();
	private Handler eventHandler;

	/** Records the app's events from now until the test ends. */
	protected void listenToEvents() {
		eventHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Object[] objs = (Object[]) msg.obj;
				events.add(new Object[] { msg.what, objs.length > 0 ? objs[0] : null });
			}
		};
		EventManager.getInstance().setHandlerListenner(eventHandler);
	}

	/** The first object of the first event of this kind, or null. */
	protected Object event(int what) {
		for (Object[] e : events) {
			if (e[0].equals(what)) return e[1];
		}
		return null;
	}
}
