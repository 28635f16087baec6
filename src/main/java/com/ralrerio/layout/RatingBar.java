/*
 * Lays out a row of equally wide star cells that the user taps to pick a rating, with the normal
 * drawable for unselected stars and the norpre drawable for selected ones. initView builds the
 * stars; the click listener and setSelect both highlight stars by child index and keep the
 * selected count in mSelectIndex.
 */
package com.ralrerio.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerio.android.R;
import com.util.Utils;

public class RatingBar extends LinearLayout {

	public interface OnItemSelectedListeners {
		void onItemSelected(int position);
	}
	private OnItemSelectedListeners mOnItemSelectedListeners;
	
	private int mStarCount;
	/**
	 * Number of highlighted stars, not a 0-based index.
	 */
	private int mSelectIndex = 0;
	private boolean mSelectAble = true;
	
	public void setOnItemSelectedListeners(OnItemSelectedListeners onItemSelectedListeners) {
		this.mOnItemSelectedListeners = onItemSelectedListeners;
	}
	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RatingBar(Context context) {
		super(context);
	}
	
	View.OnClickListener btnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mSelectAble) {
				// Each star's id is its child index from initView; tapping the third star (id 2)
				// highlights stars 0 to 2, stores 3 for getSelect and passes 2 to the listener.
				final int position = v.getId();
				for (int i = 0; i < mStarCount; i++) {
					getChildAt(i).setBackgroundResource(R.drawable.repairs_star_normal);
				}
				for (int i = 0; i <= position; i++) {
					getChildAt(i).setBackgroundResource(R.drawable.repairs_star_norpre);
				}
				mSelectIndex = position + 1;
				if (mOnItemSelectedListeners != null) {
					mOnItemSelectedListeners.onItemSelected(position);
				}
			}
		}
	};
	
	/**
	 * Appends count stars with ids 0 to count-1 and starts with all selected; the loops address
	 * stars by child index, so they must be this layout's first children.
	 */
	public void initView(Context context, int count) {
		setOrientation(LinearLayout.HORIZONTAL);
		mStarCount = count;
		for (int i = 0; i < count; i++) {
			TextView btn = new TextView(context);
			btn.setBackgroundResource(R.drawable.repairs_star_norpre);
			btn.setOnClickListener(btnClickListener);
			btn.setId(i);
			// Weight 1 gives every star an equal share of the width.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			p.leftMargin = Utils.dipToPixels(context, 5);
			p.bottomMargin = Utils.dipToPixels(context, 5);
			p.topMargin = Utils.dipToPixels(context, 5);
			p.rightMargin = Utils.dipToPixels(context, 5);
			addView(btn, p);
		}
		setSelect(mStarCount);
	}

	public int getSelect() {
		return mSelectIndex;
	}
	
	public void setSelect(int count) {
		// Takes a star count, not an index: setSelect(2) highlights stars 0 and 1, setSelect(0)
		// clears all, and a count above mStarCount is ignored. Unlike a tap, it skips the listener
		// and works even when selection is turned off.
		count--;
		if (count < mStarCount) {
			for (int i = 0; i < mStarCount; i++) {
				getChildAt(i).setBackgroundResource(R.drawable.repairs_star_normal);
			}
			for (int i = 0; i <= count; i++) {
				getChildAt(i).setBackgroundResource(R.drawable.repairs_star_norpre);
			}
			mSelectIndex = count+1;
		}
	}
	
	public void setSelectAble(boolean selectAble) {
		this.mSelectAble = selectAble;
	}
}
