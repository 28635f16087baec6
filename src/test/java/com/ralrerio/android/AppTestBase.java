package com.ralrerio.android;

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

	/** The next activity the given one started, waiting for it. */
	protected static Intent nextStarted(final Activity activity) {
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
		return login;
	}

	protected static HashMap<String, Object> params(Object... keyValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
