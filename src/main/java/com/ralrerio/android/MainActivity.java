/*
 * Runs the five-tab main screen. A TabBarView swaps a fixed set of fragments into the content area
 * and shows or hides top-bar widgets for each tab. The special centre tab opens a bottom
 * camera/album popup whose results lead to PublishActivity. A top dropdown lists properties from
 * DataLoader; choosing a different one shows a progress dialog and starts a switch task. That task
 * reports back through taskFinished, which sends message 3 through EventManager so InnerHandler
 * can retitle the bar. The activity also registers with LLSHApplication, flips its isActive flag
 * on foreground changes for logging, and asks for confirmation before exiting on Back.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.db.DBManager;
import com.ralrerio.handler.CacheHandler;
import com.ralrerio.handler.DefineHandler;
import com.ralrerio.handler.SharedPreferenceHandler;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.layout.libspic.Bimp;
import com.ralrerio.layout.libspic.PhotoAlbumActivity;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.PublicType;
import com.ralrerio.model.TaskListener;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.TabBarView;
import com.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 主界面
 */
@SuppressLint({ "Recycle", "HandlerLeak" })
public class MainActivity extends FragmentActivity implements TaskListener {
	// Sizes mFragment and is the adapter count, so mTabNames, tab_res and tab_res_selected must
	// each hold at least this many entries, indexed by tab position 0 to 4.
	private static final int TABITEM_COUNT = 5;
	// Handed to TabBarView and checked by the adapter, which inflates the centre layout for this
	// position and never reads the name or icon arrays for it.
	private static final int TABSPECIAL_POSITION = 2;

	// The only id for which onCreateDialog returns the progress dialog.
	public static final int DIALOG_Main = 1002;

	// Set just before the camera is launched and read back in onActivityResult to record the
	// captured file.
	private String mCameraPath;
	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;
	public Fragment mCurrentFragment;
	private Fragment[] mFragment;
	// Tab positions already pushed onto the fragment back stack, so each tab adds at most one
	// entry.
	private ArrayList<Integer> mIdList = new ArrayList<Integer>();
	private View mTopPopView;
	private View mBottomPopView;
	private PopupWindow mTopPopWin;
	private PopupWindow mBottomPopWin;
	private ListView mTopPopListView;
	private TypedArray mTabRes;// 资源文件
	private TypedArray mTabResSelected;
	private String[] mTabNames;
	private TabBarView mTabBarView;
	// Created in onCreateDialog; showDialogMain dereferences it right after showDialog.
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLSHApplication application = (LLSHApplication) getApplication();
		application.addActivity(this);
		setContentView(R.layout.activity_main);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		mTabNames = getResources().getStringArray(R.array.bottom_tab_name);
		mTabRes = getResources().obtainTypedArray(R.array.tab_res);
		mTabResSelected = getResources().obtainTypedArray(R.array.tab_res_selected);
		((TextView) findViewById(R.id.topnavbar_center_text)).setText(mTabNames[4]);
		// If there is no default property, the selector text keeps its layout value.
		JSONObject obj = DataLoader.getInstance().getPropertyDefault();
		if (obj != null) {
			((TextView) findViewById(R.id.topnavbar_center_layout_text)).setText(obj.optString("propertyAlias"));
		}
		mFragmentManager = getSupportFragmentManager();
		// Each fragment is created once and reused on every tab switch.
		mFragment = new Fragment[TABITEM_COUNT];
		mFragment[0] = new FragmentHomepage();
		mFragment[1] = new FragmentSteward();
		mFragment[2] = new FragmentTest();
		mFragment[3] = new FragmentMarket();
		mFragment[4] = new FragmentMypron();
		// Must run after mTabNames and mFragment are set, because the adapter and the selection
		// listener read both.
		initTabBarView();
	}

	// Wires the adapter and listeners, selects tab 0, registers the event handler and requests the
	// notification count.
	private void initTabBarView() {
		mTabBarView = (TabBarView) findViewById(R.id.layout_tabbar);
		mTabBarView.setSpecialItem(TABSPECIAL_POSITION);
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {

			@SuppressLint("InflateParams")
			@Override
			public View getSeletedView(int position) {
				// Builds the highlighted tab: teal label and selected icon. The last tab also
				// shows its badge when the stored notifyCount is nonzero.
				View v;
				if (position == TABSPECIAL_POSITION) {
					v = ViewGroup.inflate(MainActivity.this, R.layout.bottom_tab_center, null);
				} else {
					v = ViewGroup.inflate(MainActivity.this, R.layout.bottom_tab, null);
					((TextView) v.findViewById(R.id.textview_tab)).setTextColor(Color.argb(255, 0, 192, 204));
					((TextView) v.findViewById(R.id.textview_tab)).setText(mTabNames[position]);
					v.findViewById(R.id.view_tab).setBackgroundDrawable(mTabResSelected.getDrawable(position));
					// Only the last tab carries the unread badge, matching the index InnerHandler
					// passes as mTabNames.length - 1.
					if (position == getCount() - 1) {
						if (DefineHandler.getMsgNotifyType(MainActivity.this, "notifyCount") == 0) {
							v.findViewById(R.id.textview_count).setVisibility(View.GONE);
						} else {
							v.findViewById(R.id.textview_count).setVisibility(View.VISIBLE);
						}
					} else {
						v.findViewById(R.id.textview_count).setVisibility(View.GONE);
					}
				}
				return v;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getNOSeletedView(int position) {
				// Same as getSeletedView, but with a grey label and the unselected icon.
				View v;
				if (position == TABSPECIAL_POSITION) {
					v = ViewGroup.inflate(MainActivity.this, R.layout.bottom_tab_center, null);
				} else {
					v = ViewGroup.inflate(MainActivity.this, R.layout.bottom_tab, null);
					((TextView) v.findViewById(R.id.textview_tab)).setTextColor(Color.argb(255, 132, 132, 132));
					((TextView) v.findViewById(R.id.textview_tab)).setText(mTabNames[position]);
					v.findViewById(R.id.view_tab).setBackgroundDrawable(mTabRes.getDrawable(position));
					if (position == getCount() - 1) {
						if (DefineHandler.getMsgNotifyType(MainActivity.this, "notifyCount") == 0) {
							v.findViewById(R.id.textview_count).setVisibility(View.GONE);
						} else {
							v.findViewById(R.id.textview_count).setVisibility(View.VISIBLE);
						}
					} else {
						v.findViewById(R.id.textview_count).setVisibility(View.GONE);
					}
				}
				return v;
			}

			@Override
			public int getCount() {
				return TABITEM_COUNT;
			}
		});
		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListeners() {

			@Override
			public void onItemSelected(int position) {
				mCurrentFragment = mFragment[position];
				mFragmentTransaction = mFragmentManager.beginTransaction();
				// Position 3 holds FragmentMarket, so only that tab shows the upload text and the
				// refresh control wired below.
				if (position == 3) {
					findViewById(R.id.topnavbar_right_text).setVisibility(View.VISIBLE);
					findViewById(R.id.topnavbar_refreshlayout).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.topnavbar_right_text).setVisibility(View.GONE);
					findViewById(R.id.topnavbar_refreshlayout).setVisibility(View.GONE);
				}
				// The last tab shows its name as the title instead of the property selector.
				if (position == 4) {
					findViewById(R.id.topnavbar_center_layout).setVisibility(View.GONE);
					findViewById(R.id.topnavbar_center_text).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.topnavbar_center_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.topnavbar_center_text).setVisibility(View.GONE);
				}
				mFragmentTransaction.replace(R.id.layout_content, mFragment[position]);// 将Fragment容器的内容替换为Fragment
				// Example: selecting 0, then 1, then 0 pushes entries only for 0 and 1; the third
				// replace is committed without being recorded.
				if (!mIdList.contains(position)) {
					mIdList.add(position);
					mFragmentTransaction.addToBackStack(null);
				}
				// Allows a switch even after state is saved, but that change may be lost if the
				// activity is restored.
				mFragmentTransaction.commitAllowingStateLoss();// 提交事务
			}
		});

		// Any long-pressed tab opens a plain-text publish screen.
		mTabBarView.setOnItemLongPressListener(new TabBarView.OnItemLongPressListener() {
			@Override
			public void onItemLongPress(int position) {
				Intent intent = new Intent(MainActivity.this, PublishActivity.class);
				intent.putExtra("type", PublicType.Type_PlainText);
				startActivity(intent);
			}
		});

		mTabBarView.setOnItemSpecialListener(new TabBarView.OnItemSpecialListener() {

			@Override
			public void onItemSpecial(int position) {
				// A stored value of 0 means the hint toast has not yet been shown; saving marks it
				// shown. A preference failure is only logged and the popup still opens.
				try {
					int centerTab = SharedPreferenceHandler.getFirstCenterTab(MainActivity.this);
					if (centerTab == 0) {
						Toast toast = Toast.makeText(getApplicationContext(),
								MainActivity.this.getResources().getString(R.string.centertab_notify), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						SharedPreferenceHandler.saveFirstCenterTab(MainActivity.this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				onBottomPopWin(mTabBarView);
			}
		});
		// Tab 0 is selected by default.
		mTabBarView.selectItem(0);// 默认选择第一个

		findViewById(R.id.topnavbar_refreshlayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFragment[3] != null && mFragment[3] instanceof FragmentMarket) {
					((FragmentMarket) mFragment[3]).refreshWeb();
				}
			}
		});

		// The handler is built on the main thread during onCreate, so EventManager messages are
		// handled on the UI thread.
		EventManager.getInstance().setHandlerListenner(new InnerHandler());
		// Started with a null listener, so this activity's taskFinished never receives its result.
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformNotifyCount, null, null);
	}

	/**
	 * 市场页面右侧上传按钮
	 */
	public void OnTopNavbarRightClick(View view) {
		// Opens the publish screen in market mode from the market tab's upload button.
		Intent intent = new Intent(MainActivity.this, PublishActivity.class);
		intent.putExtra("type", PublicType.Type_Market);
		startActivity(intent);
	}

	/**
	 * 菜单选择按钮
	 */
	public void OnTopNavbarClick(View view) {
		// The popup and its list are built only once; later calls just show them again.
		if (mTopPopView == null) {
			mTopPopView = ViewGroup.inflate(this, R.layout.popupwin_main_navbar, null);
			mTopPopListView = (ListView) mTopPopView.findViewById(R.id.popup_listview);
			mTopPopListView.setAdapter(new ContentAdapter() {
				@Override
				public int getCount() {
					// One row per property plus a trailing management row; zero rows when there is
					// no property array. Example: 2 properties give rows 0 and 1 for properties
					// and row 2 for management.
					return DataLoader.getInstance().getPropertyArr() != null ? (DataLoader.getInstance().getPropertyArr().length() + 1) : 0;
				}

				@SuppressLint("InflateParams")
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// The cast to ReusableCell below relies on the cell's view carrying its
					// ReusableCell as the tag.
					if (convertView == null) {
						ReusableCell cell = new ReusableCell(MainActivity.this, ReusableCell.PAGE_POPUPWIN_MAINNAVBAR);
						convertView = cell.getView();
						convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					}
					// The row at index length is the extra management entry, so it gets the
					// settings icon and no divider.
					if (position == DataLoader.getInstance().getPropertyArr().length()) {
						convertView.findViewById(R.id.line).setVisibility(View.GONE);
						convertView.findViewById(R.id.ico).setBackgroundResource(R.drawable.bg_dropdown_menu_setting);
						((ReusableCell) convertView.getTag()).setData(getResources().getString(R.string.property_manager));
					} else {
						convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.ico).setBackgroundResource(R.drawable.bg_dropdown_menu_home);
						JSONObject obj = null;
						obj = DataLoader.getInstance().getPropertyArr().optJSONObject(position);
						((ReusableCell) convertView.getTag()).setData(obj.optString("propertyAlias"));
					}
					return convertView;
				}
			});
			mTopPopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					if (mTopPopWin != null && mTopPopWin.isShowing()) {
						mTopPopWin.dismiss();
					}
					// Tapping the current property does nothing. The management index equals the
					// array length, so it never matches a valid property index.
					if (DataLoader.getInstance().getPropertyIndex() != position) {
						if (position == DataLoader.getInstance().getPropertyArr().length()) {
							startActivity(new Intent(MainActivity.this, HousePropertyActivity.class));
						} else {
							JSONObject obj = DataLoader.getInstance().getPropertyArr().optJSONObject(position);
							// The dialog is shown before the task starts; cancelling it closes the
							// switch task.
							showDialogMain(DIALOG_Main);
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("propertyId", obj.optString("propertyId"));
							DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerSwitchProperty, params, MainActivity.this);
						}
					}
				}
			});

			// 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
			mTopPopWin = new PopupWindow(mTopPopView, Utils.dipToPixels(this, 220), ViewGroup.LayoutParams.WRAP_CONTENT);
			mTopPopWin.setFocusable(true);
			mTopPopWin.setOutsideTouchable(true);
			mTopPopWin.setBackgroundDrawable(new ColorDrawable(Color.argb(0x00, 0x00, 0x00, 0x00)));
		}
		mTopPopWin.setAnimationStyle(R.style.FadeShowAnimation);
		// Offsets the dropdown 10dp right and 5dp up from the anchor.
		mTopPopWin.showAsDropDown(view, Utils.dipToPixels(this, 10), -Utils.dipToPixels(this, 5));
		mTopPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * 底部拍照/相册选择弹框
	 */
	private void onBottomPopWin(View view) {
		// Built once; its width comes from the anchor's width on that first call and is reused
		// afterwards.
		if (mBottomPopView == null) {
			mBottomPopView = ViewGroup.inflate(MainActivity.this, R.layout.popupwin_main_bottom, null);
			mBottomPopView.findViewById(R.id.popup_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mBottomPopWin != null && mBottomPopWin.isShowing()) {
						mBottomPopWin.dismiss();
					}
					File file = CacheHandler.getCameraImgPath(MainActivity.this);
					// Stored so that onActivityResult can add the photo's path after capture.
					mCameraPath = file.getAbsolutePath();
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intentFromCapture, Configs.REQUESTCODE_CAMERA);
				}
			});
			mBottomPopView.findViewById(R.id.popup_right).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mBottomPopWin != null && mBottomPopWin.isShowing()) {
						mBottomPopWin.dismiss();
					}
					Intent intent = new Intent(MainActivity.this, PhotoAlbumActivity.class);
					startActivityForResult(intent, Configs.REQUESTCODE_IMAGE);
				}
			});

			mBottomPopWin = new PopupWindow(mBottomPopView, view.getWidth() - Utils.dipToPixels(this, 35), Utils.dipToPixels(this, 100));
			// 点其他地方弹框消失
			mBottomPopWin.setFocusable(true);
			mBottomPopWin.setOutsideTouchable(true);
			mBottomPopWin.setBackgroundDrawable(new ColorDrawable(Color.argb(0x00, 0x00, 0x00, 0x00)));
		}
		// 设置弹框的动画效果
		mBottomPopWin.setAnimationStyle(R.style.FadeShowAnimation);
		// With Gravity.BOTTOM the y offset is measured from the bottom, so a 56px-high tab bar
		// places the popup 56px up, just above it.
		mBottomPopWin.showAtLocation(view, Gravity.BOTTOM, 0, view.getHeight());
		mBottomPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * 拦截返回键，弹出退出确认
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on key-up to show the exit dialog; every other event, including Back
		// key-down, goes to the default dispatch.
		boolean flag = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			showExitAlertDialog();
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * 监听退出
	 */
	protected void showExitAlertDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.confirm_exit).setMessage(R.string.confirm_or_not)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// finish is followed by System.exit, which ends the whole process.
						finish();
						System.exit(0);
					}
				}).show();
	}

	// On the first call for this id, showDialog calls onCreateDialog, which sets mProgressDialog.
	// The custom loading layout then replaces the dialog's content after it is shown.
	protected void showDialogMain(int id) {
		showDialog(id);
		mProgressDialog.setContentView(R.layout.loading_custom);
	}

	protected void removeDialogMain() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// A previous dialog that is still showing is cancelled, which also fires its cancel
		// listener.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(true);
		// Back-key cancellation, and the cancel in removeDialogMain, both close the
		// switch-property task.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerSwitchProperty);
			}
		});

		switch (id) {
		case DIALOG_Main:
			return mProgressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled.
		if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case Configs.REQUESTCODE_CAMERA:
				// The camera path is added to the shared Bimp.drr list only while it holds fewer
				// than 9 entries. The case then falls through, so the camera and the album both
				// open the publish screen in fresh mode.
				if (Bimp.drr.size() < 9 && resultCode == RESULT_OK) {
					Bimp.drr.add(mCameraPath);
				}
			case Configs.REQUESTCODE_IMAGE:
				Intent intent = new Intent(this, PublishActivity.class);
				intent.putExtra("type", PublicType.Type_Fresh);
				this.startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * app是否在前台运行
	 */
	public boolean isAppOnForeground() {
		// Reports true only when a running process named after this package has foreground
		// importance.
		boolean flag = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		// A null process list is treated as not in the foreground.
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return flag;
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LLSHApplication application = (LLSHApplication) getApplication();
		// The application-wide flag makes the logging call with true happen only on the first
		// resume after the app became inactive.
		if (!application.isActive) {
			((LLSHApplication) getApplication()).isActive = true;
			DataLoader.getInstance().stratPlatformLoggingAdd(true, MainActivity.this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Moving between this app's own activities leaves a process in the foreground, so logging
		// with false happens only when the whole app leaves it.
		if (!isAppOnForeground()) {
			((LLSHApplication) getApplication()).isActive = false;
			DataLoader.getInstance().stratPlatformLoggingAdd(false, MainActivity.this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LLSHApplication application = (LLSHApplication) getApplication();
		application.removeActivity(this);
		// Closes the shared database along with this activity.
		DBManager.getInstance().closeSQLiteDatabase();
	}

	class InnerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent after a successful switch; it reads the alias at the current property index and
			// assumes the property array is present.
			case 3:
				String propertyName = DataLoader.getInstance().getPropertyArr().optJSONObject(DataLoader.getInstance().getPropertyIndex())
						.optString("propertyAlias");
				((TextView) findViewById(R.id.topnavbar_center_layout_text)).setText(propertyName);
				break;
			// Refreshes the last tab's badge from the stored notifyCount, then reaches default's
			// break.
			case 17:
				mTabBarView.setUnReadCount(MainActivity.this, R.id.textview_count, mTabNames.length - 1,
						DefineHandler.getMsgNotifyType(MainActivity.this, "notifyCount"));
			default:
				break;
			}
		}
	}

	@Override
	public void taskStarted(TaskType type) {
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		// The progress dialog is dismissed for every outcome, including null and error results.
		removeDialogMain();
		if (result == null) {
			return;
		}
		// Errors are shown only for the switch task; other tasks fail silently.
		if (result instanceof Error) {
			if (type == TaskType.TaskOrMethod_CustomerSwitchProperty) {
				Toast.makeText(MainActivity.this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		switch (type) {
		case TaskOrMethod_CustomerSwitchProperty:
			// After a successful switch, message 3 makes InnerHandler update the title, and the
			// notification count is requested again.
			EventManager.getInstance().sendMessage(3, new Object());
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformNotifyCount, null, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void taskIsCanceled(TaskType type) {
	}
}
