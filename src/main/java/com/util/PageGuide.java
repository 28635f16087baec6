/*
 * Shows a centred row of dot images, one per page. The selected dot uses one drawable and the
 * others use another. setParams rebuilds the dots, while setRes and setSelect only repaint them.
 */
package com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrerio.android.R;

/**
 * 翻页指示圆点：setParams设置个数和大小，setSelect设置当前页
 */
public class PageGuide extends LinearLayout {

	private int mSelectedRes = R.drawable.pageguid_p;
	private int mNormalRes = R.drawable.pageguid_n;
	private int mSelect;

	public PageGuide(Context context) {
		super(context);
		init();
	}

	public PageGuide(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * @param selectedRes
	 *            当前页圆点
	 * @param normalRes
	 *            其他页圆点
	 */
	public void setRes(int selectedRes, int normalRes) {
		mSelectedRes = selectedRes;
		mNormalRes = normalRes;
		updateDots();
	}

	/**
	 * @param count
	 *            圆点个数
	 * @param width
	 *            圆点宽（px）
	 * @param height
	 *            圆点高（px）
	 */
	public void setParams(int count, int width, int height) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			// Half the dot width on each side puts one dot width between neighbours; for example,
			// 10 px dots get 5 px margins.
			lp.leftMargin = width / 2;
			lp.rightMargin = width / 2;
			addView(dot, lp);
		}
		// A selection beyond the new count falls back to the first dot.
		if (mSelect >= count) {
			mSelect = 0;
		}
		updateDots();
	}

	public void setSelect(int index) {
		mSelect = index;
		updateDots();
	}

	/**
	 * An index that matches no child, such as -1, leaves every dot in the normal drawable.
	 */
	private void updateDots() {
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setBackgroundResource(i == mSelect ? mSelectedRes : mNormalRes);
		}
	}
}
