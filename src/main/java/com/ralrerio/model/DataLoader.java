/*
 * Process-wide singleton that caches the platform version JSON and the user's bound property list,
 * loading each lazily from SharedPreferenceHandler or DBManager storage the first time it is read.
 * URL getters take a base address from the version JSON and append the token from the stored user
 * info, plus a property field where needed. Started tasks are kept in one shared list, so they can
 * be cancelled by type or all at once. The tap handlers map icon, label, avatar and message data
 * to an activity Intent. setApplicationContext must run before any method that reads mContext.
 */
package com.ralrerio.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ralrerio.android.BulletinActivity;
import com.ralrerio.android.FeedbackActivity;
import com.ralrerio.android.GetHelpActivity;
import com.ralrerio.android.HelpLLyDetailsActivity;
import com.ralrerio.android.HouseholdsActivity;
import com.ralrerio.android.NearServiceActivity;
import com.ralrerio.android.NeighborhoodAppointmentActivity;
import com.ralrerio.android.NewsfeedDetailsActivity;
import com.ralrerio.android.PropertyActivity;
import com.ralrerio.android.PropertyGuideActivity;
import com.ralrerio.android.R;
import com.ralrerio.android.RepairActivity;
import com.ralrerio.android.UserNewsfeedActivity;
import com.ralrerio.android.WECSubmitActivity;
import com.ralrerio.android.WebViewActivity;
import com.ralrerio.db.DBManager;
import com.ralrerio.handler.DefineHandler;
import com.ralrerio.handler.SharedPreferenceHandler;
import com.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实用类
 * 
 * */
public class DataLoader {
	/**
	 * Created on the first getInstance call and reused afterwards, so every caller shares the
	 * caches and the task list below.
	 */
	private static DataLoader dataLoader;		// 实用类对象
	/**
	 * Static and set only by setApplicationContext; the preference reads and the fallback bulletin
	 * title use it.
	 */
	private static Context mContext = null;		// 应用程序Context对象
	public JSONObject mPlatforVersion;			// 服务器和手机交互的根路径信息
	public JSONArray mPropertyArr;				// 用户绑定的物业信息
	/**
	 * Index into mPropertyArr that getPropertyKey reads; getPropertyDefault moves it to the
	 * default property's position.
	 */
	public int mCurrentPropertyIndex = 0;		// 当前选择的物业索引号
	
	// 任务列表，在此保存的目的是：使用此列表管理退出时未完成的任务
	private ArrayList<Task> mTaskArray = new ArrayList<Task>();

	public static DataLoader getInstance() {
		if (dataLoader == null) {
			dataLoader = new DataLoader();
		}
		return dataLoader;
	}

	/**
	 * 设置应用的ApplicationContext
	 * 
	 * @param contexts
	 *            应用程序的上下文
	 * */
	public static void setApplicationContext(Context contexts) {
		mContext = contexts;
	}

	/**
	 * 启动任务
	 * 
	 * @param type
	 *            任务类型。见TaskType
	 * @param keyValue
	 *            任务参数类型
	 * @param listener
	 *            回调接口。当数据加载完毕后，该可以实现该接口的对象将收到回调
	 * */
	@SuppressLint("NewApi") 
	public void startTaskForResult(TaskType type,
			HashMap<String, Object> keyValue, TaskListener listener) {
		// The task is added to mTaskArray before it runs, so closeTaskWithType and closeAllTasks
		// can reach it while it is still pending; any exception is printed and swallowed, and the
		// caller gets no callback.
		try {
			Task task = new Task(type, listener, keyValue);
			task.taskContainer = mTaskArray;  // 任务列表，管理未完成的任务
			mTaskArray.add(task);
			// From API 11 the thread-pool executor lets several tasks run in parallel; the plain
			// execute branch is for older devices.
			if (Utils.getAndroidSDKVersion() >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭某一类型的任务
	 * 
	 * @param type
	 *            类型定义。见TaskType枚举
	 */
	public void closeTaskWithType(TaskType type) {
		// cancel(true) asks AsyncTask to interrupt a running worker as well as stop one that is
		// pending; tasks of other types keep running.
		for (Task task : mTaskArray) {
			if (task.taskType == type)
				task.cancel(true);
		}
	}

	/** 关闭所有的任务 */
	public void closeAllTasks() {
		for (Task task : mTaskArray) {
			task.cancel(true);
		}
	}
	
	
	/** 设置物业Item的定位（mPropertyArr） */
	public void setPropertyIndex(int index){
		mCurrentPropertyIndex = index;
	}
	
	/** 获取物业Item的定位（mPropertyArr） */
	public int getPropertyIndex(){
		return mCurrentPropertyIndex;
	}
	
	/** 退出时的处理 */
	public void logoutCustom(){
		// Only the in-memory copy is cleared; the next getPropertyArr call reloads the list from
		// the DBManager config if it is still stored there.
		setPropertyArr(null);
	}
	
	public void setPlatforVersion(JSONObject obj){
		mPlatforVersion = obj;
	}
	
	public void setPropertyArr(JSONArray arr){
		mPropertyArr = arr;
	}
	
	/** 获取缓存的平台版本信息 */
	public JSONObject getPlatforVersion() {
		// A missing, empty or unparseable stored string leaves the field null, so the load is
		// tried again on the next call.
		if (mPlatforVersion == null) {
			try {
				String version = SharedPreferenceHandler
						.getPlatforVersion(mContext);
				if (version != null && version.length() > 0) {
					mPlatforVersion = new JSONObject(version);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return mPlatforVersion;
	}

	/** 获取缓存的物业 */
	public JSONArray getPropertyArr() {

		if (mPropertyArr == null) {
			// The property list is stored as a JSON string; if parsing fails, the error is ignored
			// and null is returned.
			String propertiesJSON = DBManager.getInstance().readConfig(DBManager.ConfigCustomerProperties);
			if (propertiesJSON != null && propertiesJSON.length() > 0) {
				try {
					mPropertyArr = new JSONArray(propertiesJSON);
				} catch (Exception e) {
				}
			}
		}
		return mPropertyArr;
	}


	public JSONObject getPropertyDefault() {
		// Returns the first property whose isDefault is true and also selects it. For example,
		// with a list [{isDefault:false},{isDefault:true}], the index becomes 1 and the second
		// object is returned; with no match, the index stays as it was.
		if (getPropertyArr() != null) {
			for (int i = 0; i < getPropertyArr().length(); i++) {
				JSONObject obj = getPropertyArr().optJSONObject(i);
				if (obj != null && obj.has("isDefault")) {
					if (obj.optBoolean("isDefault")) {
						setPropertyIndex(i);
						return obj;
					}
				}
			}
		}
		return null;
	}


	/** 在线商城：url地址 */
	public String getPmallUrl() {
		JSONObject version = getPlatforVersion();
		if (version != null && version.has("pmallUrl")) {
			return version.optString("pmallUrl") + "?token="
					+ getUsetInfoKey("token") + "&propertyId="
					+ getPropertyKey("propertyId");
		}
		return "";
	}

	/**  账单详情 */
	public String getBillDetailUrl(String billId) {
		JSONObject version = getPlatforVersion();
		// billId is appended as given, with no URL encoding.
		if (version != null && version.has("billDetailUrl")) {
			return version.optString("billDetailUrl") + "?token="
					+ getUsetInfoKey("token") + "&billId=" + billId;
		}
		return "";
	}

	/**  到市场购物(生鲜) */
	public String getFmarketUrl() {
		JSONObject version = getPlatforVersion();
		// Uses the current property's commId, so the result depends on mCurrentPropertyIndex.
		if (version != null && version.has("fmarketUrl")) {
			return version.optString("fmarketUrl") + "?token="
					+ getUsetInfoKey("token") + "&commId="
					+ getPropertyKey("commId");
		}
		return "";
	}

	public String getFeedbackUrl() {
		JSONObject version = getPlatforVersion();
		if (version != null && version.has("feedbackUrl")) {
			return version.optString("feedbackUrl") + "?token="
					+ getUsetInfoKey("token");
		}
		return "";
	}

	public String getAskcsUrl() {
		JSONObject version = getPlatforVersion();
		if (version != null && version.has("askcsUrl")) {
			return version.optString("askcsUrl") + "?token="
					+ getUsetInfoKey("token");
		}
		return "";
	}

	/** 获取头像更新Url */
	public String getprofileHeaderUrl() {
		JSONObject version = getPlatforVersion();
		if (version != null && version.has("profileHeaderUrl")) {
			return version.optString("profileHeaderUrl");
		}
		return "";
	}

	/** 获取customerId */
	public String getCustomerId(Context context) {
		// Reads the user info through the passed context, not mContext; if reading or parsing
		// fails, the method returns an empty string.
		String customerId = "";
		try {
			JSONObject userInfo = new JSONObject(
					SharedPreferenceHandler.getUserInfo(context));
			customerId = userInfo.optString("customerId");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return customerId;
	}

	/** 获取缓存在SharedPreferenceHandler里的用户信息 */
	public String getUsetInfoKey(String key) {
		String userinfoStr = null;
		try {
			userinfoStr = SharedPreferenceHandler.getUserInfo(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns null when nothing is stored, the JSON cannot be parsed, or the key is absent;
		// optString turns a non-string value, such as a number, into its text form.
		if (userinfoStr != null && userinfoStr.length() > 0) {
			JSONObject userInfo = null;
			try {
				userInfo = new JSONObject(userinfoStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (userInfo != null && userInfo.has(key)) {
				return userInfo.optString(key);
			}
		}

		return null;
	}

	/** 修改缓存在SharedPreferenceHandler里的用户信息 */
	public void updateUsetInfoKey(String key, String value) {
		String userinfoStr = null;
		try {
			userinfoStr = SharedPreferenceHandler.getUserInfo(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (userinfoStr != null && userinfoStr.length() > 0) {
			JSONObject userInfo = null;
			try {
				userInfo = new JSONObject(userinfoStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only keys that already exist are overwritten; a new key is silently dropped, and the
			// whole object is saved back as a string.
			if (userInfo != null && userInfo.has(key)) {
				try {
					userInfo.put(key, value);
					SharedPreferenceHandler.saveUserInfo(mContext,
							userInfo.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 获取当前物业的指定信息 */
	public String getPropertyKey(String key) {

		// optJSONObject returns null for an index out of range, so a stale mCurrentPropertyIndex
		// yields null here instead of an exception.
		if (getPropertyArr() != null && getPropertyArr().length() > 0) {
			JSONObject propertie = getPropertyArr().optJSONObject(
					mCurrentPropertyIndex);
			if (propertie != null && propertie.has(key)) {
				return propertie.optString(key);
			}
		}

		return null;
	}

	/** 是否已登录 */
	public boolean isLogin() {
		String token = null;
		try {
			token = getUsetInfoKey("token");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Logged in means that a non-empty token is stored in the user info.
		return token != null && token.length() > 0;

	}
	
	/** 进入用户的动态列表*/
	public void getUserNewsfeedList(Context context, String nickName, String customerId){
		Intent intent = new Intent(context, UserNewsfeedActivity.class);
		intent.putExtra("title", nickName);
		intent.putExtra("customerId", customerId);
		intent.putExtra("isUserNewsfeed", true);
		intent.putExtra("isLabel", false);
		context.startActivity(intent);
	}

	/**  用户头像点击触发 */
	public void onHeaderImgType(Context context, JSONObject map) {

		// Nothing happens without publishUserId; the activity opens in user-feed mode for that
		// publisher.
		if (map != null && map.has("publishUserId")) {
			Intent intent = new Intent(context, UserNewsfeedActivity.class);
			intent.putExtra("title", map.optString("publishNickName"));
			intent.putExtra("customerId", map.optString("publishUserId"));
			intent.putExtra("isUserNewsfeed", true);
			intent.putExtra("isLabel", false);
			context.startActivity(intent);
		}
	}

	/**  统一处理 标签触发 */
	public void onLabelType(Context context, JSONObject map) {

		Intent intent = null;
		// Only the Lly, Help and Newfeed categories launch anything; every other entry type leaves
		// the intent null, so the tap is ignored.
		switch (DefineHandler.getEntryType(map.optString("category"))) {

		case Type_Lly:
			intent = new Intent(context, NeighborhoodAppointmentActivity.class);
			break;

		case Type_Help:
			intent = new Intent(context, GetHelpActivity.class);
			break;
		case Type_Newfeed:
			intent = new Intent(context, UserNewsfeedActivity.class);
			intent.putExtra("title",
					context.getResources().getString(R.string.newsfeed_title));
			intent.putExtra("category", "1");
			intent.putExtra("isLabel", true);
			intent.putExtra("isUserNewsfeed", true);
			break;
		}

		if (intent != null)
			context.startActivity(intent);

	}

	/**  统一处理 首页图标触发 */
	public void onEntryType(Context context, JSONObject map) {

		if (map != null && map.has("iconId")) {
			String iconId = map.optString("iconId");
			// Before navigating, the icon's notification flag is updated and event 17 is sent, so
			// listeners see the change even if no activity opens.
			if (iconId == null || iconId.length() == 0)
				return;

			DefineHandler.updateMsgNotify(context, iconId, true);
			EventManager.getInstance().sendMessage(17);

			Intent intent = null;
			EntryType entry = DefineHandler.getEntryType(iconId);
			switch (entry) {

			case Type_NearService:
				intent = new Intent(context, NearServiceActivity.class);
				break;
			case Type_Lly:
				intent = new Intent(context,
						NeighborhoodAppointmentActivity.class);
				break;
			case Type_Help:
				intent = new Intent(context, GetHelpActivity.class);
				break;
			case Type_Repair:
				intent = new Intent(context, RepairActivity.class);
				break;
			case Type_Property:
				intent = new Intent(context, PropertyActivity.class);
				break;
			case Type_Bulletin:
				intent = new Intent(context, BulletinActivity.class);
				break;
			case Type_PropertyGuide:
				intent = new Intent(context, PropertyGuideActivity.class);
				break;
			case Type_MeterRead:
				intent = new Intent(context, WECSubmitActivity.class);
				break;
			case Type_Feedback:
				intent = new Intent(context, FeedbackActivity.class);
				break;
			default:
				// Any icon with no dedicated screen opens its openUrl in the web view.
				intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("url", map.optString("openUrl"));
				break;
			}

			if (intent != null) {
				// Every branch gets the icon title as its screen title.
				intent.putExtra("title", map.optString("title"));
				context.startActivity(intent);
			}
		}
	}

	/**  统一处理 消息触发 */
	public void onMessageType(Context context, JSONObject map) {
		if (map != null) {
			Intent intent = null;
			// notifyType must be a decimal integer string; otherwise parseInt throws
			// NumberFormatException, which this method does not catch. Unlisted codes open nothing
			// but can still mark the message read.
			int notifyType = Integer.parseInt(map.optString("notifyType"));
			switch (notifyType) {
			case 7:
				intent = new Intent(new Intent(context, PropertyActivity.class));
				// isJPush adds NEW_TASK and CLEAR_TOP; Android requires NEW_TASK when the context
				// is not an activity.
				if (map.optBoolean("isJPush", false)) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				break;
			case 11:
			case 12:
			case 13:
				intent = new Intent(context, NewsfeedDetailsActivity.class);
				intent.putExtra("newsfeedId", map.optString("objectId"));
				context.startActivity(intent);
				break;
			case 3:
				intent = new Intent(new Intent(context,
						HelpLLyDetailsActivity.class));
				intent.putExtra("objectId", map.optString("objectId"));
				intent.putExtra("type", CommentType.Type_Help);

				if (map.optBoolean("isJPush", false)) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				context.startActivity(intent);
				break;
			case 21:
			case 22:
			case 23:
				intent = new Intent(new Intent(context,
						HelpLLyDetailsActivity.class));
				intent.putExtra("objectId", map.optString("objectId"));
				intent.putExtra("type", CommentType.Type_Lly);

				if (map.optBoolean("isJPush", false)) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				context.startActivity(intent);
				break;
			case 81:
			case 82:
			case 83:
				String propertyRelationId = DataLoader.getInstance()
						.getPropertyKey("relationType");
				// Codes 81 to 83 open the households tab only when the current property's
				// relationType is "1".
				if (propertyRelationId != null
						&& propertyRelationId.equalsIgnoreCase("1")) {
					intent = new Intent(new Intent(context,
							HouseholdsActivity.class));
					intent.putExtra("tab", 1);
					if (map.optBoolean("isJPush", false)) {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(intent);
				}
				break;
			case 51:
			case 52:
				intent = new Intent(new Intent(context, RepairActivity.class));
				intent.putExtra("objectId", map.optString("objectId"));

				if (map.optBoolean("isJPush", false)) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				context.startActivity(intent);
				break;
			case 6:
				intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("isBulletinDetail", true);
				intent.putExtra("contentId", map.optString("objectId"));

				// Without a title in the message, the property title string is taken from
				// mContext.
				if (map.has("title")) {
					intent.putExtra("title", map.optString("title"));
				} else {
					intent.putExtra("title",
							mContext.getString(R.string.property_title));
				}

				if (map.optBoolean("isJPush", false)) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				context.startActivity(intent);
				break;
			}

			// A message explicitly marked unread triggers a fire-and-forget read task with no
			// listener; a message with no isRead key is left alone.
			if (map.has("isRead") && !map.optBoolean("isRead")) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("notifyId", map.optString("notifyId"));
				DataLoader.getInstance().startTaskForResult(
						TaskType.TaskOrMethod_PlatformNotifyRead,
						params, null);
			}
		}
	}
	
	/** 操作未读消息type值 */
	public String operateMsgType(String type) {
		try {
			// Groups server codes by their tens digit. For example, "22" gives "2" and "53" gives
			// "5". Codes that are not listed, and text that cannot be parsed such as "abc", are
			// returned unchanged.
			int msgType = Integer.parseInt(type);
			switch (msgType) {
			case 11:
			case 12:
			case 13:
				return "1"; // 动态新增

			case 21:
			case 22:
			case 23:
				return "2"; // 邻里邀约动态

			case 51:
			case 52:
			case 53:
				return "5";

			case 81:
			case 82:
			case 83:
				return "8";
				
			case 0:
				return type;
				
			default:
				return type;
			}
		} catch (Exception e) {
		}
		return type;
	}

	/**  获取服务器真实的消息type值 */
	public String getRealMsgType(String type) {
		return operateMsgType(type);
	}

	/** 平台日志增加接口调用 */
	public void stratPlatformLoggingAdd(boolean isType, TaskListener listener) {
		// 判断用户是否已登录
		String token = getUsetInfoKey("token");
		// Without a token, no request is made and the listener is never called.
		if (token == null || token.length() == 0)
			return; // 用户未登录

		HashMap<String, Object> params = new HashMap<String, Object>();
		// true sends catlog "1" and false sends "2".
		params.put("catlog", isType ? "1" : "2");
		startTaskForResult(TaskType.TaskOrMethod_PlatformLoggingAdd, params, listener);
	}
	
	/** 重组JSONArray数据。将news组成的JSONArray追加至old的JSONArray。返回新的重组JSONArray。当old和news都为null时，返回null
	 * 
	 * @param old
	 *            	源数据
	 * @param news
	 *            	新增数据
	 * */
	public JSONArray joinJSONArray(JSONArray old, JSONArray news) {
		JSONArray mergeJsonArray = null;
		// If one side is null, the other is returned as the same object; only the case with both
		// arrays present builds a new array.
		if (old == null && news == null) {
			mergeJsonArray = null;
		} else if (old != null) {
			if (news == null) {
				mergeJsonArray = old;
			} else {
				StringBuffer joinBuff = new StringBuffer();

				try {
					int oldLen = old.length();
					JSONObject itemJSON = null;
					// Rebuilds the array from text. For example, old [{"a":1}] and news [{"b":2}]
					// give "[{"a":1},{"b":2}]" after the brackets are added. Each element is cast
					// to JSONObject, so a non-object element throws and the result becomes null.
					for (int i = 0; i < oldLen; ++i) {
						itemJSON = (JSONObject) old.get(i);
						if (i == oldLen - 1)
							joinBuff.append(itemJSON.toString());
						else
							joinBuff.append(itemJSON.toString()).append(",");
					}

					int newLen = news.length();
					// The joining comma is needed only when both sides have items; two empty
					// arrays give "[]".
					if (newLen > 0 && oldLen > 0)
						joinBuff.append(",");

					for (int i = 0; i < newLen; ++i) {
						itemJSON = (JSONObject) news.get(i);
						if (i == newLen - 1)
							joinBuff.append(itemJSON.toString());
						else
							joinBuff.append(itemJSON.toString()).append(",");
					}

					// Failures, including running out of memory on large lists, return null, not a
					// partial array.
					joinBuff.insert(0, "[").append("]");
					mergeJsonArray = new JSONArray(joinBuff.toString());
				} catch (Exception e) {
					mergeJsonArray = null;
				} catch (OutOfMemoryError e) {
					mergeJsonArray = null;
				}
			}
		} else {
			mergeJsonArray = news;
		}

		return mergeJsonArray;
	}
	
	/** 插入元素至index为0的地方，并返回新的JSONArray 
	 * 
	 * @param map 插入的新数据
	 * */
	public JSONArray insertStacktop(JSONArray arr, JSONObject map){

		if (map != null) {
			JSONArray mergeJsonArray = null;
			StringBuffer joinBuff = new StringBuffer();

			try {
				// The new item comes first and each existing item is prefixed with a comma. For
				// example, map {"x":1} and arr [{"a":1}] give [{"x":1},{"a":1}]. A non-object
				// element in arr makes the result null.
				joinBuff.append(map.toString());

				// An empty or missing array gives just [map].
				int oldLen = arr == null ? 0 : arr.length();
				JSONObject itemJSON = null;
				for (int i = 0; i < oldLen; ++i) {
					itemJSON = (JSONObject) arr.get(i);
					joinBuff.append(",").append(itemJSON.toString());
				}

				joinBuff.insert(0, "[").append("]");
				mergeJsonArray = new JSONArray(joinBuff.toString());

			} catch (Exception e) {
				mergeJsonArray = null;
			} catch (OutOfMemoryError e) {
				mergeJsonArray = null;
			}

			return mergeJsonArray;
		}
		
		// A null map leaves arr unchanged, even when arr is null.
		return arr;
	}
	
}
