/*
 * Lays out one equal-width tab per adapter position and swaps a tab between the adapter's selected
 * and unselected views as the selection moves. A click calls selectItem, which rebuilds only the
 * previous and new tabs and then notifies the selection listener. The tab at the special position
 * notifies the special listener instead and never becomes selected by a click. Selection and
 * special position are indexes into the child views, with -1 meaning none.
 */
package com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 底部/顶部标签栏：每个位置一个等宽的标签，选中的标签用适配器的选中视图，其余用未选中视图。<br/>
 * 特殊位置（setSpecialItem）点击时不切换选中，而是回调OnItemSpecialListener，长按回调OnItemLongPressListener。
 */
public class TabBarView extends LinearLayout {

	/**
	 * Each returned view is added as a child, so it must not already have a parent. Both methods
	 * are called again whenever that tab's selection changes.
	 */
	public static abstract class TabBarAdapter {
		public abstract int getCount();

		/** 选中时的视图 */
		public abstract View getSeletedView(int position);

		/** 未选中时的视图 */
		public abstract View getNOSeletedView(int position);
	}

	public interface OnItemSelectedListeners {
		void onItemSelected(int position);
	}

	public interface OnItemSpecialListener {
		void onItemSpecial(int position);
	}

	public interface OnItemLongPressListener {
		void onItemLongPress(int position);
	}

	private TabBarAdapter mAdapter;
	private OnItemSelectedListeners mOnItemSelectedListener;
	private OnItemSpecialListener mOnItemSpecialListener;
	private OnItemLongPressListener mOnItemLongPressListener;
	private int mCurrentPosition = -1;
	private int mSpecialPosition = -1;

	public TabBarView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public TabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * 设置适配器，所有标签先显示为未选中，不触发选中回调
	 */
	public void setAdapter(TabBarAdapter adapter) {
		mAdapter = adapter;
		mCurrentPosition = -1;
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(createItem(i, false), i);
		}
	}

	public void setOnItemSelectedListener(OnItemSelectedListeners listener) {
		mOnItemSelectedListener = listener;
	}

	public void setOnItemSpecialListener(OnItemSpecialListener listener) {
		mOnItemSpecialListener = listener;
	}

	public void setOnItemLongPressListener(OnItemLongPressListener listener) {
		mOnItemLongPressListener = listener;
	}

	/**
	 * 设置特殊位置：点击时不选中，回调OnItemSpecialListener
	 */
	public void setSpecialItem(int position) {
		mSpecialPosition = position;
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * 选中某个位置并回调onItemSelected
	 */
	public void selectItem(int position) {
		if (mAdapter == null || position < 0 || position >= getChildCount()) {
			return;
		}
		int last = mCurrentPosition;
		mCurrentPosition = position;
		// Re-selecting the current tab skips the rebuild but still notifies the listener, so a
		// repeated click reaches onItemSelected again.
		if (last != position) {
			if (last >= 0 && last < getChildCount()) {
				replaceItem(last, false);
			}
			replaceItem(position, true);
		}
		if (mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemSelected(position);
		}
	}

	/**
	 * 显示或隐藏某个标签里的未读标记
	 */
	public void setUnReadCount(Context context, int viewId, int position, int count) {
		if (position < 0 || position >= getChildCount()) {
			return;
		}
		// The marker is looked up inside the tab's current view. A tab rebuilt by a selection
		// change gets a new view from the adapter, so a marker shown earlier is not carried over.
		View view = getChildAt(position).findViewById(viewId);
		if (view != null) {
			view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	private void replaceItem(int position, boolean selected) {
		removeViewAt(position);
		addView(createItem(position, selected), position);
	}

	private View createItem(final int position, boolean selected) {
		View v = selected ? mAdapter.getSeletedView(position) : mAdapter.getNOSeletedView(position);
		// Zero width with weight 1 splits the bar evenly; for example, four tabs on 480 px get 120
		// px each.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		lp.gravity = Gravity.CENTER;
		v.setLayoutParams(lp);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (position == mSpecialPosition) {
					if (mOnItemSpecialListener != null) {
						mOnItemSpecialListener.onItemSpecial(position);
					}
				} else {
					selectItem(position);
				}
			}
		});
		// Clicks read the special position when they happen, but this long-press listener is
		// attached only when the tab view is created. A position set after setAdapter therefore
		// gains a long press only once its tab is rebuilt.
		if (position == mSpecialPosition) {
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (mOnItemLongPressListener != null) {
						mOnItemLongPressListener.onItemLongPress(position);
						return true;
					}
					return false;
				}
			});
		}
		return v;
	}
}
