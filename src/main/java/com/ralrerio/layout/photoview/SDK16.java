/*
 * Wraps View.postOnAnimation, available only from API 16, to run a Runnable on the next animation
 * frame.
 */
package com.ralrerio.layout.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Android SDK16以上才能实现的动画加载。<br/>
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {
	
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
