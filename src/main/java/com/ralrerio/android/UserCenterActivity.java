/*
 * Shows the signed-in user's profile screen: it loads customer info through DataLoader, fills the
 * relation, address, name, phone, nickname and avatar views, and lets the user pick a new avatar
 * from the camera or the album. Every task result returns through taskFinished, switched on
 * TaskType. A save runs in a fixed chain: FileUpload, only when a new image is pending, then
 * CustomerInfoUpdate, then a fresh CustomerInfoGet. The mIsAfterSave flag makes that last response
 * show the success tip. Picked paths and bitmaps live in the static Bimp lists, which clearImg
 * resets after a save and when the screen is destroyed.
 */
package com.ralrerio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.handler.CacheHandler;
import com.ralrerio.handler.SharedPreferenceHandler;
import com.ralrerio.layout.ImgDialog;
import com.ralrerio.layout.libspic.Bimp;
import com.ralrerio.layout.libspic.FileUtils;
import com.ralrerio.layout.libspic.PhotoAlbumActivity;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity {

	private boolean mUpLoadAvator = false; // 是否有新选的头像待上传

	/**
	 * mCameraPath is the file the camera writes into, and it is kept across recreation through the
	 * instance state. A non-null mAvatorUrl is an uploaded image URL that has not been saved yet;
	 * it goes back to null after a successful update.
	 */
	private String mCameraPath, mAvatorUrl;

	/**
	 * mUserInfo starts as an empty object, so optString returns "" before the first load.
	 * mCustomerInfo stays null until a response carries "items".
	 */
	private JSONObject mUserInfo = new JSONObject(), mCustomerInfo;

	/**
	 * Set when an update succeeds, so the CustomerInfoGet that follows shows the save-success tip
	 * exactly once.
	 */
	private boolean mIsAfterSave = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_user_center);
		// the camera may be in front while this screen is recreated
		if (savedInstanceState != null)
			mCameraPath = savedInstanceState.getString("cameraPath");
		// The loading dialog is removed in taskFinished whenever a CustomerInfoGet result arrives,
		// whether it succeeded or failed.
		showDialogCustom(DIALOG_LOADING);

		loadUserInfoData();
		// initView shows the avatar from DataLoader's stored user info at once; setData overwrites
		// it when the fresh load returns.
		initView();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPath", mCameraPath);
	}

	/**
	 * 拉取数据
	 */
	private void loadUserInfoData() {
		// Passing this as the listener routes the response to taskFinished.
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_CustomerInfoGet, null, this);
	}

	/**
	 * 保存用户中心数据
	 */
	private void saveUserInfoData() {
		String nickName = ((EditText) findViewById(R.id.user_center_nickname))
				.getText().toString().trim();
		HashMap<String, Object> params = new HashMap<String, Object>();
		// When only the nickname changed, mAvatorUrl is null and is sent as a null value.
		params.put("avator", mAvatorUrl);
		params.put("nickName", nickName);
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_CustomerInfoUpdate, params, this);

	}

	/**
	 * 初始化基本布局
	 */
	private void initView() {

		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);

		TextView rightText = (TextView) findViewById(R.id.navbar_top_textview_right3);
		rightText.setVisibility(View.VISIBLE);
		rightText.setText(getString(R.string.user_center_finish));

		ImageView headerImg = (ImageView) findViewById(R.id.user_center_header_image);
		String url = DataLoader.getInstance().getUsetInfoKey("avator");
		// A null or empty URL falls back to the default head drawable.
		if (url != null && !url.equalsIgnoreCase("")) {
			// 修改图片请求分辨率
			ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(url),
					headerImg, ImageLoaderConfigs.displayImageOptionsBg);
		} else {
			headerImg.setBackgroundResource(R.drawable.my_head_1);
		}

		((TextView) findViewById(R.id.title))
				.setText(R.string.user_center);

	}

	/**
	 * 加载数据,更新界面
	 */
	private void setData() {

		// Relation and address are filled only when customer info has at least one key. A
		// relationType other than "1", "2" or "3" leaves the owner view unchanged.
		if (mCustomerInfo != null && mCustomerInfo.length() > 0) {

			String relationType = mCustomerInfo.optString("relationType");
			TextView owner = (TextView) findViewById(R.id.user_center_owner);
			if (relationType.equalsIgnoreCase("1"))
				owner.setText(getString(R.string.user_relation_1));
			else if (relationType.equalsIgnoreCase("2"))
				owner.setText(getString(R.string.user_relation_2));
			else if (relationType.equalsIgnoreCase("3"))
				owner.setText(getString(R.string.user_relation_3));
			TextView address = (TextView) findViewById(R.id.user_center_address);
			address.setText(mCustomerInfo.optString("propertyDesc"));

		}

		// 用户名
		TextView name = (TextView) findViewById(R.id.user_center_name);
		name.setText(mUserInfo.optString("fullName"));

		// 手机号码（登入名）
		EditText phone = (EditText) findViewById(R.id.user_center_phone);
		try {
			// The phone field shows the first stored login parameter; any exception is only
			// logged, leaving the field blank.
			String[] loginName = SharedPreferenceHandler
					.getLoginParams(UserCenterActivity.this);
			if (loginName != null && loginName.length > 0)
				phone.setText(loginName[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 昵称
		EditText nick = (EditText) findViewById(R.id.user_center_nickname);
		nick.setText(mUserInfo.optString("nickName"));

		// 头像
		ImageView headerImg = (ImageView) findViewById(R.id.user_center_header_image);
		// A missing or empty "avator" shows the default drawable instead of requesting an image.
		if (!mUserInfo.has("avator")
				|| mUserInfo.optString("avator").equalsIgnoreCase("")) {
			headerImg.setBackgroundResource(R.drawable.my_head_1);
		} else {
			ImageLoader.getInstance()
					.displayImage(
							Utils.getResolutionUrl(mUserInfo
									.optString("avator")), headerImg,
							ImageLoaderConfigs.displayImageOptions);
		}
		// The avatar becomes clickable only after a load has called setData.
		headerImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showImgDialog();
			}
		});

	}

	private void showImgDialog() {

		ImgDialog imgDialog = new ImgDialog(this);
		imgDialog.show();
		imgDialog.setItemSelectListener(new ImgDialog.OnItemSelectListener() {
			@Override
			public void onItemClick(int position) {
				switch (position) {
				case R.id.dialog_item1:
					// 选择拍摄 调起系统拍照
					File cameraImgPath = CacheHandler
							.getCameraImgPath(UserCenterActivity.this);
					// The target file is chosen before the camera starts and remembered, so
					// onActivityResult, even in a recreated instance, knows where EXTRA_OUTPUT
					// wrote the photo.
					mCameraPath = cameraImgPath.getAbsolutePath();
					Intent actionIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					actionIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(cameraImgPath));
					// The size limit is lifted for both camera and album; clearImg sets it back to
					// 9.
					Bimp.imgMaxSize = Integer.MAX_VALUE; // 多张图
					startActivityForResult(actionIntent, Configs.REQUESTCODE_CAMERA);

					break;
				case R.id.dialog_item2:
					Intent photoIntent = new Intent(UserCenterActivity.this,
							PhotoAlbumActivity.class);
					Bimp.imgMaxSize = Integer.MAX_VALUE; // 多张图
					// onActivityResult reads the chosen image as the last entry of Bimp.drr, so
					// the album screen must have appended it there.
					startActivityForResult(photoIntent, Configs.REQUESTCODE_IMAGE);
					break;
				case R.id.dialog_item3:
					imgDialog.cancel();
					// 取消
					break;
				}
			}
		});
	}

	/**
	 * 上传最后选中的图片
	 */
	private void startUpload() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Only the most recent path is uploaded; with a single entry, size 1 gives index 0.
		params.put("imgPath", Bimp.drr.get(Bimp.drr.size() - 1));
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_FileUpload, params, this);
	}

	/**
	 * 清空系统个文件夹中图片内存，并重置基本参数
	 */
	private void clearImg() {
		// The Bimp lists are static and shared with the album screens, so they are emptied and
		// replaced here to keep later pickers from seeing this screen's images.
		if (Bimp.drr.size() != 0) {
			Bimp.drr.clear();
			Bimp.drr = new ArrayList<String>();
		}

		if (Bimp.bmp.size() != 0) {
			Bimp.bmp.clear();
			Bimp.bmp = new ArrayList<Bitmap>();
		}

		if (Bimp.base64Arr.size() != 0) {
			Bimp.base64Arr.clear();
			Bimp.base64Arr = new ArrayList<String>();
		}

		// 将记录位置置零，并重置最大张数
		Bimp.max = 0;
		// Resets the picker's position counter and restores the default limit of 9 images.
		Bimp.imgMaxSize = 9;

		FileUtils.deleteDir();
	}

	/**
	 * Takes a View so it can serve as a click handler for the top-right "finish" text.
	 */
	public void onRightTextClick(View view) {
		String nickName = ((EditText) findViewById(R.id.user_center_nickname))
				.getText().toString().trim();
		// There are three kinds of change: an image still waiting to upload, an uploaded URL not
		// yet saved, or a nickname that differs from the loaded one (empty while no info load
		// has finished).
		if (Bimp.drr.size() > 0 || mAvatorUrl != null
				|| (!nickName.equals(mUserInfo.optString("nickName")))) {
			// This dialog is dismissed in taskFinished, either on an error or by the
			// CustomerInfoGet that follows a successful update.
			showDialogCustom(DIALOG_LOADING_CUSTOM);
			// Reset before uploading so another tap does not upload the same image twice. A
			// successful upload stores mAvatorUrl and then calls saveUserInfoData from
			// taskFinished; a failed one sets it again, so the next tap uploads once more.
			if (mUpLoadAvator) {
				mUpLoadAvator = false;
				startUpload();
			} else {
				saveUserInfoData();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.user_center_no_change),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case Configs.REQUESTCODE_IMAGE:

				mUpLoadAvator = true;
				// The album result is the last path in Bimp.drr. The second argument is true only
				// if that path is the camera file.
				String path = Bimp.drr.get(Bimp.drr.size() - 1);
				try {
					Bitmap bm = Bimp.revitionImageSize(path,
							path.equalsIgnoreCase(mCameraPath));
					Bimp.bmp.add(bm);
					// Keeps the bare file name for saveBitmap; for example, "/a/b/photo.jpg" gives
					// "photo".
					String newStr = path.substring(path.lastIndexOf("/") + 1,
							path.lastIndexOf("."));
					FileUtils.saveBitmap(bm, newStr);
					((ImageView) findViewById(R.id.user_center_header_image))
							.setImageBitmap(Bimp.bmp.get(Bimp.bmp.size() - 1));
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case Configs.REQUESTCODE_CAMERA:
				// 相机拍完返回
				mUpLoadAvator = true;
				// The camera file is appended to Bimp.drr so startUpload picks it as the last
				// entry. Because picPath is mCameraPath, the comparison below passes true.
				Bimp.drr.add(mCameraPath);
				String picPath = mCameraPath;
				try {
					Bitmap bm = Bimp.revitionImageSize(picPath,
							picPath.equalsIgnoreCase(mCameraPath));
					Bimp.bmp.add(bm);
					String newStr = picPath.substring(
							picPath.lastIndexOf("/") + 1,
							picPath.lastIndexOf("."));
					FileUtils.saveBitmap(bm, newStr);
					((ImageView) findViewById(R.id.user_center_header_image))
							.setImageBitmap(Bimp.bmp.get(Bimp.bmp.size() - 1));
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared Bimp state and closes the three task types this screen starts before
		// leaving the application's activity list.
		clearImg();
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_FileUpload);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_CustomerInfoGet);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_CustomerInfoUpdate);
		((LLSHApplication) getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType taskType, Object result,
			boolean isFromCache) {
		super.taskFinished(taskType, result, isFromCache);

		// Any CustomerInfoGet result ends the initial loading dialog, successful or not.
		if (taskType == TaskType.TaskOrMethod_CustomerInfoGet) {
			removeDialogCustom();
		}

		if (result instanceof Error) {
			removeDialogCustom();
			// A failed upload marks the image as pending again, so the next tap retries the
			// upload.
			if (taskType == TaskType.TaskOrMethod_FileUpload)
				mUpLoadAvator = true;
			// Only a failed load offers a retry dialog: confirm shows loading and reloads, while
			// cancel just closes it. Failed uploads and updates only drop the dialog.
			if (taskType == TaskType.TaskOrMethod_CustomerInfoGet)
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setMessage(getString(R.string.load_fail))
						.setPositiveButton(
								getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										showDialogCustom(DIALOG_LOADING);
										loadUserInfoData();
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.cancel), null)
						.show();
		} else {
			// Any result that is not an Error is treated as a JSONObject.
			JSONObject obj = (JSONObject) result;
			switch (taskType) {
			case TaskOrMethod_CustomerInfoGet:
				if (obj != null && obj.has("item")) {
					// "item" becomes the user info; the first element of "items", if present,
					// becomes the customer info.
					mUserInfo = obj.optJSONObject("item");
					if (obj.has("items"))
						mCustomerInfo = obj.optJSONArray("items").optJSONObject(
								0);
					setData();
				}
				removeDialogCustom();
				// After a save, the reload shows the success tip and clears the flag, so ordinary
				// loads show nothing.
				if (mIsAfterSave) {
					mIsAfterSave = false;
					showTipsDialog(
							null,
							getString(R.string.user_center_save_success),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}, null);
				}
				break;
			case TaskOrMethod_FileUpload:
				if (obj != null && obj.has("item")) {
					// The uploaded "fileUrl" is stored first, because saveUserInfoData reads it
					// from mAvatorUrl.
					mAvatorUrl = obj.optJSONObject("item").optString("fileUrl");
					saveUserInfoData();
				}
				break;
			case TaskOrMethod_CustomerInfoUpdate:
				String nickName = ((EditText) findViewById(R.id.user_center_nickname))
						.getText().toString().trim();
				String cellPhone = ((EditText) findViewById(R.id.user_center_phone))
						.getText().toString().trim();
				// The flag is set before reloading so that response shows the tip. Clearing the
				// images and mAvatorUrl, and writing the saved nickname into mUserInfo, make
				// onRightTextClick report no change until the user edits again.
				mIsAfterSave = true;
				loadUserInfoData();
				clearImg();
				mAvatorUrl = null;
				try {
					mUserInfo.put("nickName", nickName);
					mUserInfo.put("cellphone", cellPhone);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}
}
