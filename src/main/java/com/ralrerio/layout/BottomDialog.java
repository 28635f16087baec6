/*
 * Builds a bottom-anchored action sheet: one full-width button per supplied string, a 0.5 dp
 * divider above each, and a trailing cancel button, all inside a dialog created once in the
 * constructor. Every button shares one click listener that reads the button's integer tag,
 * forwards it to the optional OnItemSelectListener and then cancels the dialog.
 * setItemSelectListener may be called any time before a click, since the listener field is read
 * only when a button is tapped.
 */
package com.ralrerio.layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerio.android.R;
import com.util.Utils;

import java.util.ArrayList;

public class BottomDialog {
	Context mContext;
	Dialog mDialog;
	ArrayList<String> mItemText;
	LinearLayout view;
	
	public interface OnItemSelectListener{
		/**
		 * Receives the index of the tapped item in the supplied list, or -1 for the cancel button.
		 */
		void onItemClick(int selet);
	}
	OnItemSelectListener mOnItemSelectListener;

	public BottomDialog(Context context, ArrayList<String> itemText) {
		mContext = context;
		mItemText = itemText;
		initView();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tags are boxed ints set in initView, so the cast holds for every button built here;
			// the listener runs before cancel, and with no listener the dialog still closes.
			int id = (Integer) v.getTag();
			if (mOnItemSelectListener != null) {
				mOnItemSelectListener.onItemClick(id);
			}
			mDialog.cancel();
		}
	};

	private void initView() {
		view = new LinearLayout(mContext);
		view.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);

		for (int i = 0; i < mItemText.size(); i++) {
			Button itemBtn = new Button(mContext);
			itemBtn.setText(mItemText.get(i));
			itemBtn.setTextColor(Color.rgb(75, 75, 75));
			itemBtn.setPadding(0, Utils.dipToPixels(mContext, 10), 0,
					Utils.dipToPixels(mContext, 10));
			itemBtn.setBackgroundResource(R.drawable.bottom_pop_selector);
			itemBtn.setTextSize(16);
			ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mContext, 50));
			itemBtn.setLayoutParams(textParams);
			itemBtn.setTag(i);
			itemBtn.setOnClickListener(clickListener);

			// The check holds for every loop index, so a divider is added before each item, the
			// first included; e.g. three items give line, button, line, button, line, button.
			if (i < mItemText.size()) {
				TextView line = new TextView(mContext);
				line.setBackgroundColor(Color.rgb(210, 210, 210));
				ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mContext,
								0.5f));
				line.setLayoutParams(lineParams);
				view.addView(line);
			}

			view.addView(itemBtn);
		}

		Button cancelBtn = new Button(mContext);
		cancelBtn.setText(mContext.getString(R.string.cancel));
		cancelBtn.setTextColor(Color.rgb(75, 75, 75));
		cancelBtn.setPadding(0, Utils.dipToPixels(mContext, 5), 0,
				Utils.dipToPixels(mContext, 10));
		cancelBtn.setBackgroundResource(R.drawable.bottom_pop_selector);
		cancelBtn.setTextSize(16);
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mContext, 50));
		cancelBtn.setLayoutParams(cancelParams);
		// Setting topMargin after setLayoutParams still takes effect because the button holds this
		// same params object.
		cancelParams.topMargin = Utils.dipToPixels(mContext, 5);
		cancelBtn.setTag(-1);
		cancelBtn.setOnClickListener(clickListener);

		view.addView(cancelBtn);

		mDialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		mDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = mDialog.getWindow();
		// 设置显示动画
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// The cast requires the context given to the constructor to be an Activity, else a
		// ClassCastException is thrown; offsetting y by the full display height pushes the window
		// toward the bottom edge.
		wl.y = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
		// 以下这两句是为了保证按钮可以水平满屏
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// 设置显示位置
		mDialog.onWindowAttributesChanged(wl);
		// 设置点击外围解散
		mDialog.setCanceledOnTouchOutside(true);
	}

	public void show() {
		// Guarding on isShowing keeps repeated calls from showing the same dialog again while it
		// is open.
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}
	
	public void setItemSelectListener(OnItemSelectListener listener){
		mOnItemSelectListener = listener;
	}
}
