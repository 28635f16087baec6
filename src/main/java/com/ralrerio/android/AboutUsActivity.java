/*
 * Shows the About Us screen with a title, the app version, the service phone number and three
 * tappable rows: version check, call, and a standard page opened in WebViewActivity. Tapping the
 * version row shows a loading dialog and starts a platform-version task on the DataLoader
 * singleton, with this activity receiving the result. The result returns through taskFinished,
 * which passes the reply's "item" object to getVersionCompare. That method compares the installed
 * version code with the reply's minVersion and versionCode to pick case 1, 2 or 3, which
 * showVersionDialog renders. The activity registers with the application on create and deregisters
 * on destroy, when it also closes the version task.
 */
package com.ralrerio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.Utils;

import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		// The layout must be set before initView, because every findViewById call there looks up
		// views in it.
		setContentView(R.layout.activity_about_us);
		initView();
	}

	public void initView() {
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title))
				.setText(R.string.about_us);
		TextView version = (TextView) findViewById(R.id.about_us_version);
		// The version name gets a "V" prefix before it fills the format string, so a name of 2.1
		// is shown as V2.1.
		version.setText(String.format(getString(R.string.about_us_version),
				"V" + Utils.getVersionName(this)));
		((TextView) findViewById(R.id.about_us_phone))
				.setText(Configs.Service_Phone);
		findViewById(R.id.about_us_check_version_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This loading dialog stays up until taskFinished calls
						// removeDialogCustom.
						showDialogCustom(DIALOG_LOADING);
						DataLoader.getInstance().startTaskForResult(
								TaskType.TaskOrMethod_PlatformVersionGet, null,
								AboutUsActivity.this);
					}
				});
		findViewById(R.id.about_us_phone_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.showConfirmCallDialog(AboutUsActivity.this,
								Configs.Service_Phone);
					}
				});
		findViewById(R.id.about_us_standard_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// WebViewActivity receives the page address under the "url" extra and its
						// title under the "title" extra.
						Intent intent = new Intent(AboutUsActivity.this,WebViewActivity.class);
						intent.putExtra("url", Configs.htmlUrl_Standard);
						intent.putExtra("title", getString(R.string.about_us_standard));
						startActivity(intent);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
		// Any platform-version task still open for this screen is closed when the screen is
		// destroyed.
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_PlatformVersionGet);
	}
	
	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// The loading dialog is removed first, so it closes whether the reply is an error, JSON,
		// or null.
		removeDialogCustom();
		if (result != null) {
			if (result instanceof Error) {
				Toast.makeText(AboutUsActivity.this, ((Error)result).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				// Any non-Error result is cast to JSONObject, so the task is expected to deliver
				// JSON on success.
				final JSONObject obj = (JSONObject)result;
				switch (type) {
				case TaskOrMethod_PlatformVersionGet:
					// Nothing is shown if the reply lacks an "item" object, so the user only sees
					// the loading dialog close.
					if (obj != null && obj.has("item")) {
						JSONObject versionObj = obj.optJSONObject("item");
						if (versionObj != null) {
							getVersionCompare(versionObj);
						}
					}
					break;

				default:
					break;
				}
			}
		}
	}
	
	// 版本检测
	public void getVersionCompare(JSONObject obj) {
		int appVersionCode = Utils.getVersionNumber(this);
		// Defaults to 3 (up to date), which is also used when the reply lacks minVersion or
		// versionCode.
		int versionCompares = 3;
		if (obj != null) {
			if (obj.has("minVersion") && obj.has("versionCode")) {
				// The minVersion check runs first. With installed code 5: minVersion 6 gives case
				// 1; minVersion 4 with versionCode 5 or 3 gives case 3; minVersion 4 with
				// versionCode 7 gives case 2.
				if (appVersionCode < obj.optInt("minVersion")) {
					versionCompares = 1;
					showVersionDialog(versionCompares, obj);
				} else if (appVersionCode == obj.optInt("versionCode")
						|| appVersionCode > obj.optInt("versionCode")) {
					versionCompares = 3;
					showVersionDialog(versionCompares, obj);
				} else if (appVersionCode < obj.optInt("versionCode")) {
					versionCompares = 2;
					showVersionDialog(versionCompares, obj);
				}
			} else {
				versionCompares = 3;
				showVersionDialog(versionCompares, obj);
			}
		} else {
			versionCompares = 3;
			showVersionDialog(versionCompares, obj);
		}
	}
	
	// 1: below the minimum version, update or exit; 2: newer version available; 3: already up to date
	public void showVersionDialog(int versionCompare, final JSONObject obj) {
		switch (versionCompare) {
		// Forced update: the dialog cannot be cancelled, and both buttons either open the update
		// link or end the process.
		case 1:
			new AlertDialog.Builder(this).setCancelable(false)
					.setTitle(String.format(getResources().getString(R.string.version_check_new), obj.optString("versionName")))
					.setMessage(obj.optString("updateNote"))
					.setPositiveButton(getResources().getString(R.string.version_update),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// If updateUrl is empty, the user gets a toast, the activity
									// and the application's tracked activities are finished, and
									// the process exits.
									String updateUrl = obj.optString("updateUrl");
									if (updateUrl != null
											&& updateUrl.length() != 0) {
										Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
										startActivity(intent);
									} else {
										Toast.makeText(AboutUsActivity.this,
												getResources().getString(R.string.version_valid),
												Toast.LENGTH_SHORT).show();
										finish();
										((LLSHApplication) getApplication()).finishActivityList();
										System.exit(0);
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.version_exit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
									System.exit(0);
								}
							}).show();
			break;
		// Optional update: Update behaves as in case 1, but the negative button only dismisses the
		// dialog and leaves the app running.
		case 2:
			new AlertDialog.Builder(this).setCancelable(false)
					.setTitle(String.format(getResources().getString(R.string.version_check_new), obj.optString("versionName")))
					.setMessage(obj.optString("updateNote"))
					.setPositiveButton(getResources().getString(R.string.version_update),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String updateUrl = obj.optString("updateUrl");
									if (updateUrl != null
											&& updateUrl.length() != 0) {
										Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
										startActivity(intent);
									} else {
										Toast.makeText(AboutUsActivity.this,
												getResources().getString(R.string.version_valid),
												Toast.LENGTH_SHORT).show();
										finish();
										((LLSHApplication) getApplication()).finishActivityList();
										System.exit(0);
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.version_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		// Up to date: shows the reply's updateNote, with a confirm button that only closes the
		// dialog.
		case 3:
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(getResources().getString(R.string.version_already_now))
					.setMessage(obj.optString("updateNote"))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
			break;
		default:
			break;
		}
	}
}
