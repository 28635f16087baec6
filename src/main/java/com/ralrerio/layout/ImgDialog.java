/*
 * Builds a bottom menu with three buttons once, when constructed, in a full-width transparent
 * dialog with its own window animation. Every button shares one click listener. It reports the
 * clicked view's id and then cancels the dialog. show and cancel act only when they would change
 * whether the dialog is showing.
 */
package com.ralrerio.layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralrerio.android.R;

/**
 * 底部拍照/相册/取消选择框<br/>
 * onItemClick 收到被点的 view id: R.id.dialog_item1(拍照) / dialog_item2(相册) / dialog_item3(取消);
 * 点击后对话框自行关闭
 */
public class ImgDialog {
	private Context mContext;
	private Dialog mDialog;

	public interface OnItemSelectListener {
		void onItemClick(int viewId);
	}

	private OnItemSelectListener mOnItemSelectListener;

	public ImgDialog(Context context) {
		mContext = context;
		initView();
	}

	/**
	 * The listener is called before the dialog is cancelled, and clicks with no listener just
	 * close it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnItemSelectListener != null) {
				mOnItemSelectListener.onItemClick(v.getId());
			}
			cancel();
		}
	};

	private void initView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_buttom, null);
		view.findViewById(R.id.dialog_item1).setOnClickListener(clickListener);
		view.findViewById(R.id.dialog_item2).setOnClickListener(clickListener);
		view.findViewById(R.id.dialog_item3).setOnClickListener(clickListener);

		// Built once here, so show and cancel reuse the same dialog and views.
		mDialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		mDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = mDialog.getWindow();
		// 设置显示动画
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// Offsets the window by the display height. Because the context is cast to Activity, it
		// must be an Activity.
		wl.y = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
		// 按钮水平满屏
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Applies the changed attributes to the dialog's window.
		mDialog.onWindowAttributesChanged(wl);
		// 点击外围解散
		mDialog.setCanceledOnTouchOutside(true);
	}

	public void show() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void cancel() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}

	public void setItemSelectListener(OnItemSelectListener listener) {
		mOnItemSelectListener = listener;
	}
}
