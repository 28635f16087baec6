/*
 * A Gallery that, once setAutoScroll is called, advances the selection every mDuration
 * milliseconds through a self-reposting runnable. The runnable is cancelled on detach and
 * restarted on attach.
 */
package com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 自动轮播的Gallery：setAutoScroll后每隔setDuration毫秒滑到下一张
 */
@SuppressWarnings("deprecation")
public class AutoGallery extends Gallery {

	// 实际的图片数（适配器可能是无限循环的个数）
	private int mLength;
	private int mDuration = 4000;
	private boolean mIsAutoScroll;

	private Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// With fewer than two real pictures nothing moves, but the runnable still reposts
			// itself so it picks up later changes to mLength.
			if (mLength > 1 && getCount() > 1) {
				// 到最后一张回到第一张
				int next = getSelectedItemPosition() + 1;
				// Past the last adapter position, the selection wraps to 0.
				setSelection(next >= getCount() ? 0 : next);
			}
			// A changed duration takes effect from the next scheduling.
			postDelayed(this, mDuration);
		}
	};

	public AutoGallery(Context context) {
		super(context);
	}

	public AutoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 实际的图片数，少于2张不轮播
	 */
	public void setLength(int length) {
		mLength = length;
	}

	/**
	 * 轮播间隔（毫秒）
	 */
	public void setDuration(int duration) {
		mDuration = duration;
	}

	/**
	 * 开始自动轮播（重复调用只重新计时）
	 */
	public void setAutoScroll() {
		mIsAutoScroll = true;
		// Removing first keeps exactly one pending runnable, so repeated calls only restart the
		// timer.
		removeCallbacks(mScrollRunnable);
		postDelayed(mScrollRunnable, mDuration);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The cycle resumes only if auto scroll was turned on before the view was attached again.
		if (mIsAutoScroll) {
			removeCallbacks(mScrollRunnable);
			postDelayed(mScrollRunnable, mDuration);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mScrollRunnable);
		super.onDetachedFromWindow();
	}
}
