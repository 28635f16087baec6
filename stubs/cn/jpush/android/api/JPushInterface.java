package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push client, which is not served for this build.
 * It reaches no push service: no registration id, and the lifecycle calls do nothing.
 */
public class JPushInterface {

	public static String getRegistrationID(Context context) {
		return "";
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
