package com.ralrerio.android;

import com.ralrerio.layout.PullToRefreshListView;
import android.widget.AbsListView;
import android.widget.ListView;
import com.google.gson.JsonObject;
import java.util.List;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ralrerio.db.DBManager;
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
		list.setSelection(list.getCount() - 2);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		if (list instanceof PullToRefreshListView) {
			((PullToRefreshListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		}
	}

	protected static HashMap<String, Object> params(Object... keyValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
