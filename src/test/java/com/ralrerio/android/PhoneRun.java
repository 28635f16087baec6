/*
 * Follows the app from its launcher Intent through successive screens under Robolectric and prints
 * the visible text of each screen it reaches. The app's plain-HTTP traffic goes through a local
 * proxy port. `run` repeats one step: `waitForNext` advances the main looper until the current
 * screen starts another Activity or shows a dialog. Then `print` dumps the screen's text, `open`
 * builds the started Activity, and `act` types and taps as a user would on the guide and login
 * screens. `idle` moves Robolectric's looper clock forward, while `sleep` lets real time pass for
 * work on other threads.
 */
package com.ralrerio.android;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Starts the app as a phone would, from the launcher Intent, against a running service stand-in
 * (README), and follows its own flow, printing the visible text of each screen it reaches.
 * Run on its own: mvn -q test -Dtest=PhoneRun -Dstub.port=8080 [-Dphone=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogActivity.class)
public class PhoneRun {

	@Test
	public void run() {
		// Java's standard proxy properties send plain-HTTP connections to the local port given by
		// stub.port, or 8080 when it is unset.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("stub.port", "8080"));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.ralrerio.android", StartupActivity.class.getName());
		// setup() takes the Activity through create, start and resume, so its views exist before
		// the first wait and print.
		Activity screen = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
		// At most ten screens are followed, so a flow that keeps opening screens still ends.
		for (int step = 0; step < 10 && screen != null; step++) {
			Intent next = waitForNext(screen);
			// Printing after the wait shows text that callbacks set while the looper ran.
			print(screen);
			if (next == null) {
				break;
			}
			screen = open(next);
			// The new screen is acted on before the next wait, so the wait sees what the typing
			// and taps start.
			act(screen);
		}
	}

	/** What a user does on a screen that waits for them. */
	private void act(Activity screen) {
		// On the guide, the pager jumps to its last page and the page is printed once the looper
		// has run. Then every child view the pager holds is clicked, not one chosen page.
		if (screen instanceof GuideActivity) {
			ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
			// The last page index is count minus one; for example, three pages give item 2.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			idle(200);
			print(screen);
			for (int i = 0; i < pager.getChildCount(); i++) {
				pager.getChildAt(i).performClick();
			}
		} else if (screen instanceof LoginActivity) {
			((EditText) screen.findViewById(R.id.login_phone_num)).setText(System.getProperty("phone", "13800000001"));
			((EditText) screen.findViewById(R.id.login_user_pwd)).setText(System.getProperty("password", "123456"));
			print(screen);
			// The login click only starts the request; the wait in run then watches for the screen
			// it opens.
			screen.findViewById(R.id.login_btn).performClick();
		}
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent next) {
		try {
			// The class named in the Intent's component is loaded and cast to an Activity; an
			// unknown name ends the run with a RuntimeException.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The next screen the given one opens, or null once it waits with nothing to open. */
	private Intent waitForNext(Activity screen) {
		// Gives up after 100 rounds, each 100 ms of looper time plus 50 ms of real sleep,
		// returning null as when nothing opens.
		for (int i = 0; i < 100; i++) {
			idle(100);
			// getNextStartedActivity removes the Intent it returns, so each started screen is
			// taken once.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are passed over because they show while a request runs; any other
			// showing alert means the screen waits for the user, so its title and message are
			// printed and the run stops.
			if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				System.out.println("[dialog] " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
				return null;
			}
			// Idling the looper runs only work posted to the main thread, so real sleep gives
			// background threads time to answer.
			sleep();
		}
		return null;
	}

	private static void print(Activity screen) {
		StringBuilder text = new StringBuilder();
		collect(screen.getWindow().getDecorView(), text);
		System.out.println("[" + screen.getClass().getSimpleName() + "]" + text);
	}

	private static void collect(View view, StringBuilder text) {
		// A view that is not VISIBLE is skipped with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			TextView textView = (TextView) view;
			// Fields whose input type has the password variation bit set are printed masked.
			boolean secret = (textView.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
			text.append(" | ").append(secret ? "******" : textView.getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
