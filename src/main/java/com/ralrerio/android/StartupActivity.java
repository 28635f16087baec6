/*
 * Runs the launch screen: it checks for a network connection, asks the server for platform version
 * data, compares that data with the installed version, and then opens the guide, login or main
 * page. Each server request goes through the DataLoader singleton with this activity as listener,
 * so every outcome comes back through taskFinished, which branches on the TaskType. The version
 * request always comes first, and routing only starts after it succeeds or the user declines an
 * optional update. Failed version requests can be retried from a dialog, and that retry sends the
 * same version request again.
 */
package com.ralrerio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ralrerio.handler.SharedPreferenceHandler;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskListener;
import com.ralrerio.model.TaskType;
import com.umeng.analytics.MobclickAgent;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * @Description: 启动页面
 * @ClassName: StartupActivity
 * 
 */
public class StartupActivity extends Activity implements TaskListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((LLSHApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_startup);
		
		findViewById(R.id.startup_loading).setVisibility(View.VISIBLE);
		// With no connection, no request is sent until the user taps retry; setCancelable(false)
		// means the dialog can only be left through one of its two buttons.
		if (!Utils.isInternetAvaiable(StartupActivity.this)) {
			findViewById(R.id.startup_loading).setVisibility(View.GONE);
			new AlertDialog.Builder(StartupActivity.this)
					.setCancelable(false)
					.setMessage(
							getResources().getString(R.string.internet_avaiable_false))
					.setNegativeButton(getResources().getString(R.string.exit),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
									// finish() alone would only close this screen; System.exit(0)
									// then ends the whole process.
									System.exit(0);
								}
							})
					.setPositiveButton(getResources().getString(R.string.retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									findViewById(R.id.startup_loading).setVisibility(View.VISIBLE);
									DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformVersionGet, null, StartupActivity.this);
								}
							}).show();
		} else {
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformVersionGet, null, StartupActivity.this);
		}
	}
	
	/**
	 * Picks where to go after the version check. If getGuideMsg returns 0, or throws and leaves
	 * first at 0, the guide page opens. Otherwise, null or empty stored login params open the
	 * login page, and any other params start an auto-login request whose result is handled in
	 * taskFinished.
	 */
	private void startOpenNewPage() {
		String[] args = null;
		int first = 0;
		try {
			first = SharedPreferenceHandler.getGuideMsg(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (first == 0) {//引导页
			// The 800 ms delay keeps the loading indicator on screen before the switch, and the
			// activity then finishes so that back does not return here.
			new Handler().postDelayed(new Runnable() {

				public void run() {
					findViewById(R.id.startup_loading).setVisibility(View.GONE);
					startActivity(new Intent(StartupActivity.this, GuideActivity.class));
					StartupActivity.this.finish();
				}
			}, 800);    	
		} else {
			try {
				args = SharedPreferenceHandler.getLoginParams(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (args == null || args.length == 0) {//登录页
				new Handler().postDelayed(new Runnable() {

	    			public void run() {
	    				findViewById(R.id.startup_loading).setVisibility(View.GONE);
	    				startActivity(new Intent(StartupActivity.this, LoginActivity.class));
	    				StartupActivity.this.finish();
	    			}
	    		}, 800);    	
			} else {//主页
				try {
					final HashMap<String, Object> param = new HashMap<String, Object>();
					// args[0] is treated as the login name and args[1] as the password. If the
					// array holds only one element, args[1] throws, the catch hides the indicator
					// and no page is opened.
					param.put("loginName", args[0]);
					param.put("loginPassword", args[1]);
					DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerLogin, param, this);
				} catch (Exception e) {
					e.printStackTrace();
					findViewById(R.id.startup_loading).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void taskStarted(TaskType type) {
		
	}

	/**
	 * A null result means the load failed, and a java.lang.Error result means the server returned
	 * an error status; anything else counts as success. For auto-login, either failure opens the
	 * login page. For the version request, or any other type, either failure shows the exit/retry
	 * dialog.
	 */
	@Override
	public void taskFinished(TaskType type, Object result, boolean isCacheData) {
		if (result == null) {//加载异常
			if (type == TaskType.TaskOrMethod_CustomerLogin) {
				findViewById(R.id.startup_loading).setVisibility(View.GONE);
				// Without finish() this screen would stay in the back stack under the login page.
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			} else {
				findViewById(R.id.startup_loading).setVisibility(View.GONE);
				new AlertDialog.Builder(StartupActivity.this)
						.setCancelable(false)
						.setMessage(getResources().getString(R.string.server_connection_fail))
						.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
								System.exit(0);
							}
						})
						.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								findViewById(R.id.startup_loading).setVisibility(View.VISIBLE);
								DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformVersionGet, null, StartupActivity.this);
							}
						}).show();
			}
		} else if (result instanceof Error) {//返回异常状态码
			if (type == TaskType.TaskOrMethod_CustomerLogin) {
				findViewById(R.id.startup_loading).setVisibility(View.GONE);
				// The Error's message is shown in a toast before the user is sent to manual login.
				Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			} else {
				findViewById(R.id.startup_loading).setVisibility(View.GONE);
				new AlertDialog.Builder(StartupActivity.this)
						.setCancelable(false)
						.setMessage(getResources().getString(R.string.server_connection_fail))
						.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
								System.exit(0);
							}
						})
						.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								findViewById(R.id.startup_loading).setVisibility(View.VISIBLE);
								DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformVersionGet, null, StartupActivity.this);
							}
						}).show();
			}
		} else {
			switch (type) {
			case TaskOrMethod_CustomerLogin://自动登录
				findViewById(R.id.startup_loading).setVisibility(View.GONE);
				startActivity(new Intent(StartupActivity.this, MainActivity.class));
    			finish();
				break;
			case TaskOrMethod_PlatformVersionGet:
				// A success with no "item" object skips the version comparison and goes straight
				// to routing.
				if (result instanceof JSONObject && ((JSONObject) result).has("item")) {
					getVersionCompare(((JSONObject) result).optJSONObject("item"));
				} else {
					startOpenNewPage();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Maps the version data to a dialog code: 1 forces an update, 2 offers one and 3 means no
	 * update is needed. With installed version 5: minVersion 6 gives 1; minVersion 3 and
	 * versionCode 5 or 4 give 3; minVersion 3 and versionCode 7 give 2. If obj is null or lacks
	 * either key, the code is 3.
	 */
	public void getVersionCompare(JSONObject obj) {
		int curVersion = Utils.getVersionNumber(this);
		int result = 3;
		if (obj != null && obj.has("minVersion") && obj.has("versionCode")) {
			// optInt yields 0 for a missing or non-numeric value, but both keys were checked just
			// above.
			if (curVersion < obj.optInt("minVersion")) {
				result = 1;
				showVersionDialog(result, obj);
			} else if (curVersion == obj.optInt("versionCode") || curVersion > obj.optInt("versionCode")) {
				showVersionDialog(result, obj);
			} else if (curVersion < obj.optInt("versionCode")) {
				result = 2;
				showVersionDialog(result, obj);
			}
		} else {
			showVersionDialog(result, obj);
		}
	}
	
	/**
	 * 为版本更新显示dialog
	 * @param versionTips 版本是否更新状态
	 */
	public void showVersionDialog(int versionTips, final JSONObject obj) {
		// obj is only read in cases 1 and 2, and getVersionCompare only passes those codes when
		// obj is non-null. Case 3 may receive a null obj safely because it never reads it.
		switch (versionTips) {
		case 1:
			new AlertDialog.Builder(StartupActivity.this)
			.setCancelable(false)
			.setTitle(String.format(getResources().getString(R.string.version_check_new), obj.optString("versionName")))
			.setMessage(obj.optString("updateNote"))
			.setPositiveButton(getResources().getString(R.string.version_update), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = obj.optString("updateUrl");
					// optString returns an empty string for a missing key, so the length check is
					// the one that catches an absent URL.
					if (null == url || url.length() == 0) {
						Toast.makeText(StartupActivity.this, getResources().getString(R.string.version_valid), Toast.LENGTH_SHORT).show();
						finish();
						System.exit(0);
					} else {
						// Opens the download URL in whatever app handles ACTION_VIEW. This
						// activity does not go on to route anywhere after that.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				}
			}).setNegativeButton(getResources().getString(R.string.version_exit), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                finish();
	                System.exit(0);
	            }
	        }).show();
			break;
		case 2:
			new AlertDialog.Builder(StartupActivity.this)
			.setCancelable(false)
			.setTitle(String.format(getResources().getString(R.string.version_check_new), obj.optString("versionName")))
			.setMessage(obj.optString("updateNote"))
			.setPositiveButton(getResources().getString(R.string.version_update), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url = obj.optString("updateUrl");
					if (null == url || url.length() == 0) {
						Toast.makeText(StartupActivity.this, getResources().getString(R.string.version_valid), Toast.LENGTH_SHORT).show();
						StartupActivity.this.finish();
						System.exit(0);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						StartupActivity.this.startActivity(intent);
					}
				}
			}).setNegativeButton(getResources().getString(R.string.version_cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// Declining the optional update goes on to the normal guide, login or main
	            	// routing.
	            	dialog.dismiss();
	            	startOpenNewPage();
	            }
	        }).show();
			break;
		case 3:
			startOpenNewPage();
			break;
		default:
			break;
		}
	}	
		
	@Override
	public void taskIsCanceled(TaskType taskType) {
		
	}	
	
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acting only on ACTION_UP handles each back press once. Back on this screen ends the
        // process instead of doing the default navigation.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        	finish();  
        	System.exit(0);
            return true;  
        }
        return super.dispatchKeyEvent(event);  
    } 
    
	@Override
	protected void onResume() {
		super.onResume();
		// These calls are paired with the ones in onPause so that push and analytics sessions
		// follow this screen's visibility.
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		// Frees the splash background bitmap. A background that is not a BitmapDrawable, or a
		// missing view, throws, and that throw is caught here.
		try {
			ImageView bgView = (ImageView) findViewById(R.id.startup_bg_view);
			Bitmap bitmap = ((BitmapDrawable) bgView.getBackground()).getBitmap();
			Utils.destoryBimap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
		
		((LLSHApplication) getApplication()).removeActivity(this);
	}
}
