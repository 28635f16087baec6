/*
 * Builds the personal-centre screen. Taps on the header, the avatar, the sign-in button and seven
 * menu items each open another screen. Every resume refreshes the header image, avatar, nickname
 * and points from DataLoader. Every resume also requests a platform notification count, and a
 * Handler registered with EventManager shows or hides the unread badges when message 17 arrives.
 * Sign-in shows the main dialog and starts a check-in task with this fragment as receiver.
 * taskFinished then removes the dialog, reports an error or success, and saves the new point total
 * locally.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.handler.DefineHandler;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.Utils;

import org.json.JSONObject;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class FragmentMypron extends FragmentBase {

	// One listener serves every clickable view and picks its target by view id, so the header and
	// the avatar both lead to UserCenterActivity.
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mypron_header:
				startActivity(new Intent(mActivity, UserCenterActivity.class));
				break;
			case R.id.header_image:
				startActivity(new Intent(mActivity, UserCenterActivity.class));
				break;
			// The dialog opened here is removed in taskFinished, so the two calls must stay
			// paired.
			case R.id.sign_in:
				((MainActivity)mActivity).showDialogMain(MainActivity.DIALOG_Main);
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerCheckin, null, FragmentMypron.this);
				break;
			case R.id.mypron_item1: // 我的消息
				startActivity(new Intent(mActivity,MyMessageActivity.class));
				break;
			case R.id.mypron_item2: // 我的发布
				startActivity(new Intent(mActivity,MyPublishActivity.class));
				break;
			case R.id.mypron_item3: // 我的积分
				startActivity(new Intent(mActivity,IntegralActivity.class));
				break;
			case R.id.mypron_item4: // 平台服务
				// Platform service reuses WebViewActivity, marked by the isPlatform extra set to
				// true.
				Intent  intent = new Intent(mActivity,WebViewActivity.class);
				intent.putExtra("isPlatform", true);
				startActivity(intent);
				break;
			case R.id.mypron_item5: // 房产管理
				startActivity(new Intent(mActivity,HousePropertyActivity.class));
				break;
			case R.id.mypron_item6: // 户籍档案
				startActivity(new Intent(mActivity,HouseholdsActivity.class));
				break;
			case R.id.mypron_item7: // 系统设置
				startActivity(new Intent(mActivity,SettingActivity.class));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated once with no parent, and initView and initData look up views in
		// mMainLayout, so onCreate must run before either of them.
		mMainLayout = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.fragment_mypron, null);
		mMainLayout.setBackgroundColor(android.graphics.Color.WHITE);
		initView();
	}
	
	public void loadMsg(){
		// No listener is passed here; the badges are refreshed by the message-17 handler
		// registered in initView.
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformNotifyCount, null,null);
	}

	public void initView() {
		mMainLayout.findViewById(R.id.mypron_header).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.header_image).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.sign_in).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.mypron_item1).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.mypron_item2).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.mypron_item3).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.mypron_item4).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.mypron_item5).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.mypron_item6).setOnClickListener(clickListener);
		mMainLayout.findViewById(R.id.mypron_item7).setOnClickListener(clickListener);
		// The Handler is bound to the thread that runs onCreate, so handleMessage updates views on
		// that thread.
		EventManager.getInstance().setHandlerListenner(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				
				// A stored count of 0 hides a badge and any other value shows it. For example, a
				// notifyCount of 3 makes item1_news visible, and the key "8" drives the item6_news
				// badge the same way.
				case 17:
					try {
						// 我的消息
						 if(DefineHandler.getMsgNotifyType(mActivity, "notifyCount") == 0){
							 mMainLayout.findViewById(R.id.item1_news).setVisibility(View.GONE);
						 }else{
							 mMainLayout.findViewById(R.id.item1_news).setVisibility(View.VISIBLE);
						 }
						 // 户籍服务
						 if(DefineHandler.getMsgNotifyType(mActivity, "8") == 0){
							 mMainLayout.findViewById(R.id.item6_news).setVisibility(View.GONE);
						 }else{
							 mMainLayout.findViewById(R.id.item6_news).setVisibility(View.VISIBLE);
						 }
					} catch (Exception e) {
						// If reading a count fails, the stack trace is printed and the badges keep
						// their previous visibility.
						e.printStackTrace();
					}
					
					break;

				default:
					break;
				}
			}
		});
	}
	
	public void initData() {
		// The header height is reset from Utils.getUserPicHeight on every call.
		View headLayout = mMainLayout.findViewById(R.id.mypron_header);
		ViewGroup.LayoutParams params = headLayout.getLayoutParams();
		params.height = Utils.getUserPicHeight(mActivity);
		headLayout.setLayoutParams(params);
		String url = DataLoader.getInstance().getprofileHeaderUrl();
		// A null or empty URL leaves the image unloaded and shows a light gray background instead.
		if(url!= null && !url.equalsIgnoreCase("")){
			ImageLoader.getInstance().displayImage(url, (ImageView)mMainLayout.findViewById(R.id.bg_view), ImageLoaderConfigs.displayImageOptions);
		}else{
			((ImageView)mMainLayout.findViewById(R.id.bg_view)).setBackgroundColor(Color.LTGRAY);
		}
		((TextView)mMainLayout.findViewById(R.id.intrgal_num)).setText(DataLoader.getInstance().getUsetInfoKey("totalPoints"));
		String avator = DataLoader.getInstance().getUsetInfoKey("avator");
		// A null or empty avator falls back to the my_head_1 drawable; otherwise the URL is passed
		// through getResolutionUrl before loading.
		if(avator!= null && !avator.equalsIgnoreCase("")){
			ImageLoader.getInstance().displayImage(Utils.getResolutionUrl(avator), (ImageView)mMainLayout.findViewById(R.id.header_image), ImageLoaderConfigs.displayImageOptionsBg);
		}else{
			((ImageView)mMainLayout.findViewById(R.id.header_image)).setBackgroundResource(R.drawable.my_head_1);
		}
		((TextView)mMainLayout.findViewById(R.id.user_name)).setText(DataLoader.getInstance().getUsetInfoKey("nickName"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Running loadMsg and initData on every resume rereads profile fields changed on other
		// screens and asks for fresh counts.
		loadMsg();
		initData();
		
	}



	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		((MainActivity)mActivity).removeDialogMain();
		if (result!= null) {
			// A null result does nothing more, while an Error result shows its message as a toast.
			if(result instanceof Error){
				Toast.makeText(mActivity, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			}else{
				JSONObject object = (JSONObject) result;
				switch (type) {
				case TaskOrMethod_CustomerCheckin: // 每日签到
					if(object != null &&  object.has("errcode")){
						 // Only errcode 0 shows the success toast, but any response that carries
						 // item.totalPoints still updates the screen. For example,
						 // {"errcode":1,"item":{"totalPoints":"120"}} shows no toast yet sets the
						 // label and the stored value to 120.
						 int errcode =object.optInt("errcode");
						 if(errcode == 0){
							 Toast.makeText(mActivity, getString(R.string.my_sign_success), Toast.LENGTH_SHORT).show();// 签到成功
						 }
					 }
					 if(object!= null && object.has("item")){
						 JSONObject item = object.optJSONObject("item");
							if(item!= null && item.has("totalPoints")){
								((TextView)mMainLayout.findViewById(R.id.intrgal_num)).setText(item.optString("totalPoints"));
								// 更新本地个人积分 
								DataLoader.getInstance().updateUsetInfoKey("totalPoints", item.optString("totalPoints"));
							}
					 }
					break;
				default:
					break;
				}
			}
		}
	}

}
