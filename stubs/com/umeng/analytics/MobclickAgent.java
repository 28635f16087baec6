package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics client, which is not served for this build.
 * It sends nothing: the lifecycle calls do nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
