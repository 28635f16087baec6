/*
 * Shows one merchant's details: creation requests the record by the merchant id from the launching
 * intent, and the loader reports back through taskFinished. A successful response's item object is
 * stored in mShopDetailObj and copied into the views by setData. A failed detail request offers a
 * retry dialog that calls loadDetailData again. Destruction unregisters the activity and closes
 * the pending detail task.
 */
package com.ralrerio.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class NearShopDetailActivity extends BaseActivity {

	/**
	 * Null until taskFinished stores the response's item object, so setData must only run after
	 * that assignment.
	 */
	private JSONObject mShopDetailObj;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication)getApplication()).addActivity(this);
		setContentView(R.layout.activity_near_shop_detail);
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title)).setText(getString(R.string.detail));
		loadDetailData();
	}
	
	public void setData(){
		ImageView img = (ImageView)findViewById(R.id.shop_logo);
		String picUrl = mShopDetailObj.optString("picUrl");
		// org.json's optString gives an empty string for a missing key, so a response without a
		// picture address shows the placeholder background.
		if(picUrl == null || picUrl.length() == 0){
			img.setBackgroundResource(R.drawable.help_add_picture);
		}else{
			ImageLoader.getInstance().displayImage(mShopDetailObj.optString("picUrl"), img, ImageLoaderConfigs.displayImageOptions);
		}
		TextView tv = (TextView)findViewById(R.id.shop_name);
		tv.setText(mShopDetailObj.optString("merchantName"));
		tv = (TextView)findViewById(R.id.work_time);
		// Begin and end times are joined with a hyphen before going into the work_time format
		// string, so 09:00 and 18:00 become 09:00-18:00.
		tv.setText(String.format(getString(R.string.work_time), mShopDetailObj.optString("beginTime")+"-"+mShopDetailObj.optString("endTime")));
		tv = (TextView)findViewById(R.id.shop_address);
		tv.setText(String.format(getString(R.string.address_),mShopDetailObj.optString("address")));
		tv = (TextView)findViewById(R.id.shop_phone);
		tv.setText(String.format(getString(R.string.space_),mShopDetailObj.optString("telephone")));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is read from the stored object at tap time, not when the listener is
				// attached.
				Utils.showConfirmCallDialog(NearShopDetailActivity.this, mShopDetailObj.optString("telephone"));
			}
		});
		tv = (TextView)findViewById(R.id.shop_detail);
		tv.setText(mShopDetailObj.optString("merchantDesc"));
	}
	
	public void loadDetailData(){
		showDialogCustom(DIALOG_LOADING);
		HashMap<String,Object> params = new HashMap<String, Object>();
		// Passing this as the callback makes the loader deliver the result to taskFinished below.
		params.put("merchantId", getIntent().getStringExtra("merchantId"));
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_MerchantDetail, params, this);
	}
	
	@Override
	public void taskFinished(TaskType taskType, Object result, boolean isCanceled) {
		super.taskFinished(taskType, result, isCanceled);
		// The loading dialog is removed before any checks, so it closes on null, error and success
		// results alike.
		removeDialogCustom();
		if (result == null) {
			return;
		}
		if (result instanceof Error) {
			if (taskType==TaskType.TaskOrMethod_MerchantDetail) {
				// offer to retry loading the detail
				showTipsDialog(null, getString(R.string.load_fail),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying reissues the same request, which shows the loading dialog
						// again.
						loadDetailData();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
			}else{
				Error rst = (Error) result;
				Toast.makeText(this, rst.getMessage(), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		switch(taskType) {
		case TaskOrMethod_MerchantDetail:
			JSONObject rst = (JSONObject) result;
			// A response without an item key leaves the stored object and the views unchanged.
			if(rst != null && rst.has("item")){
				mShopDetailObj = rst.optJSONObject("item");
				setData();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication)getApplication()).removeActivity(this);
		// Pairs with the request started in loadDetailData, so no detail task of this type stays
		// open after the screen is gone.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_MerchantDetail);
	}
}
