/*
 * Wraps each page's layout in the shared activity_base layout by overriding both setContentView
 * forms, so the navigation bar stays in place. A loading dialog runs through the legacy showDialog
 * path: onCreateDialog builds a ProgressDialog for the two loading ids, onPrepareDialog keeps
 * mProgressDialog pointed at the dialog being shown, and showDialogCustom swaps its content
 * layout. Subclasses override the empty callbacks for cancelled loading, navigation buttons and
 * task results.
 */
package com.ralrerio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerio.model.TaskListener;
import com.ralrerio.model.TaskType;

/**
 * 页面基类：公共顶部导航栏（activity_base + navbar_top）、加载框、提示框和任务回调
 */
public class BaseActivity extends FragmentActivity implements TaskListener {
	/**
	 * The only ids for which onCreateDialog builds a loading dialog; other ids go to the
	 * framework.
	 */
	public static final int DIALOG_LOADING = 1001;
	public static final int DIALOG_LOADING_CUSTOM = 1002;

	/** 基础布局的根，包含导航栏和内容 */
	protected ViewGroup mMainLayout;
	private ViewGroup mContentLayout;
	/**
	 * Kept so that showDialogCustom and removeDialogCustom reach the dialog now in use;
	 * onPrepareDialog refreshes it because showDialog reuses a cached dialog for each id.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * The layout set into the dialog after it is shown; only the value 1002 selects
	 * loading_custom.
	 */
	private int mProgressLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Handed to super.setContentView, because this class's own setContentView needs
		// mContentLayout, which is only set two lines below.
		mMainLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_base, null);
		super.setContentView(mMainLayout);
		// activity_base：第一个子视图是导航栏，第二个是内容区
		mContentLayout = (ViewGroup) mMainLayout.getChildAt(1);
	}

	/** 页面布局放入基础布局的内容区，导航栏保留 */
	@Override
	public void setContentView(int layoutResID) {
		// Clears earlier content, so a second call replaces the page rather than stacking it.
		mContentLayout.removeAllViews();
		// Attaching to the content area applies the layout parameters from the XML root.
		getLayoutInflater().inflate(layoutResID, mContentLayout, true);
	}

	@Override
	public void setContentView(View view) {
		mContentLayout.removeAllViews();
		mContentLayout.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** 显示加载框，1001 或 1002；removeDialog(id) 也能关闭 */
	public void showDialogCustom(int id) {
		mProgressLayout = id == DIALOG_LOADING_CUSTOM ? R.layout.loading_custom : R.layout.loading;
		showDialog(id);
		// showDialog has already run onCreateDialog the first time and onPrepareDialog, so
		// mProgressDialog is set here; setting the content view after showing replaces the default
		// progress view.
		mProgressDialog.setContentView(mProgressLayout);
	}

	/** 关闭加载框（不触发取消） */
	public void removeDialogCustom() {
		// The null check covers a page that has never shown a loading dialog.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_LOADING && id != DIALOG_LOADING_CUSTOM) {
			return super.onCreateDialog(id);
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Back can cancel it but an outside touch cannot; a cancel reaches onCancelMethod through
		// the listener below.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onCancelMethod();
			}
		});
		return mProgressDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Both loading ids share this field, so it is re-pointed to whichever cached dialog is
		// about to be shown.
		if (dialog instanceof ProgressDialog) {
			mProgressDialog = (ProgressDialog) dialog;
		}
	}

	/** 提示框：标题或内容为空时不显示；取消监听为空时只有确定按钮 */
	public void showTipsDialog(String title, String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		// Back cannot close the tip, so the user must press a button.
		builder.setCancelable(false);
		// The confirm button is always added; with a null listener it still closes the dialog.
		builder.setPositiveButton(getString(R.string.confirm), okListener);
		if (cancelListener != null) {
			builder.setNegativeButton(getString(R.string.cancel), cancelListener);
		}
		builder.show();
	}

	/** 加载框被用户取消 */
	public void onCancelMethod() {
	}

	/** 导航栏添加按钮 */
	public void onBtnAddClick(View v) {
	}

	/** 导航栏返回按钮 */
	public void onBtnBackClick(View v) {
		finish();
	}

	/**
	 * Empty task callbacks let subclasses override only the ones they need.
	 */
	@Override
	public void taskStarted(TaskType type) {
	}

	@Override
	public void taskIsCanceled(TaskType type) {
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean hasMoreData) {
	}
}
