/*
 * Sends one request to the app's server as an AsyncTask and hands the outcome to a TaskListener.
 * The constructor turns the parameter map into JSON once. doInBackground checks connectivity,
 * builds the endpoint URL from the TaskType, signs and sends the request, parses the JSON reply,
 * and saves selected results in preferences or the database. onPostExecute then passes the outcome
 * to the listener. mTaskResult carries that outcome from the worker thread to the UI callbacks: a
 * JSONObject or JSONArray on success, an Error with a message on failure, and server codes 3 and 5
 * route through a Handler that sends the user back to login.
 */
package com.ralrerio.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.ralrerio.android.LLSHApplication;
import com.ralrerio.android.LoginActivity;
import com.ralrerio.android.R;
import com.ralrerio.db.DBManager;
import com.ralrerio.handler.SharedPreferenceHandler;
import com.util.MD5;
import com.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Like any AsyncTask, each instance runs once, so build a new Task for every request. Construct it
 * on a thread with a Looper, usually the main thread, because the mHandler field binds to that
 * thread's Looper when the instance is made.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class Task extends AsyncTask<String, Void, String> {

	// This list belongs to the caller. When it is set, the task removes itself from it on finish
	// or cancel, so the caller is the one who adds it.
	public ArrayList<Task> taskContainer; // 任务队列

	// Written on the worker thread in doInBackground and read in onPostExecute, and AsyncTask
	// makes the value visible on the UI thread. It holds a JSONObject, a JSONArray or an Error,
	// and stays null when the reply is neither an object nor an array.
	private Object mTaskResult = null;

	private TaskListener mTaskListener = null;
	private HashMap<String, Object> mTaskParams = null;
	// Shared by every Task and used by the static parseJSON. It must be set through
	// setApplicationContext before the first Task is built, since both the login branch of the
	// constructor and doInBackground read it.
	private static Context mContext;
	public TaskType taskType = null; // Task的类型

	// When false, getMethodUrl puts the parameters into the query string instead of the body.
	private boolean isPostType = true; // 标识Task的提交类型

	// JSON text of mTaskParams, built once so that the request body and the signature from getSign
	// use exactly the same characters. It stays null when there are no parameters.
	private String mParamsGsons;

	public static void setApplicationContext(Context contexts) {
		mContext = contexts;
	}

	public Task(TaskType type, TaskListener listener,
			HashMap<String, Object> params) {
		this.taskType = type;
		this.mTaskListener = listener;
		this.mTaskParams = params;

		// Login requests carry the push registration id. A cached id from preferences is used
		// first; an empty one is fetched from JPush and saved for next time. Any failure is only
		// printed, and the login goes on without the id.
		if (type == TaskType.TaskOrMethod_CustomerLogin) {
			try {
				String jpushId = SharedPreferenceHandler
						.getJPushRegistrar(mContext);
				if (jpushId == null || jpushId.length() == 0) {
					jpushId = JPushInterface.getRegistrationID(mContext);
					SharedPreferenceHandler.saveJPushRegistrar(mContext,
							jpushId);
				}

				if (mTaskParams != null) {
					mTaskParams.put("registrationId", jpushId);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The map is serialized after registrationId has been added, so the id is part of both the
		// body and the signature.
		if (mTaskParams != null && mTaskParams.size() > 0) {
			Gson gson = new Gson();
			mParamsGsons = gson.toJson(mTaskParams).toString();

		}
	}

	// The listener is told first and then dropped, so it receives no further callbacks from this
	// task.
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (this.mTaskListener != null)
			this.mTaskListener.taskIsCanceled(this.taskType);
		this.mTaskListener = null;

		if (this.taskContainer != null) {
			this.taskContainer.remove(this);
		}
	}

	// Runs on the UI thread. The result argument is null because doInBackground returns null; the
	// real outcome comes from mTaskResult, with the third argument set to false.
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (this.mTaskListener != null) {
			this.mTaskListener.taskFinished(this.taskType, this.mTaskResult,
					false);
		}
		if (this.taskContainer != null)
			this.taskContainer.remove(this);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.mTaskListener != null)
			this.mTaskListener.taskStarted(this.taskType);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... arg0) {

		// With no network, the outcome is an Error holding the localized message, and no
		// connection is opened.
		if (!Utils.isInternetAvaiable(mContext)) {
			Error error = new Error(mContext.getResources().getString(
					R.string.internet_avaiable_false));
			this.mTaskResult = error;
			return null;
		}

		HttpURLConnection con = null;
		try {
			// With isPostType true, the URL carries no query parameters; they are written to the
			// body further down.
			String strUrl = this.getMethodUrl(this.taskType,
					this.isPostType ? null : this.mTaskParams);

			System.out.println("strUrl====" + strUrl);
			Integer key = 0;

			switch (taskType) {
			// Only the first home-preferences request after the flag is cleared calls
			// taskFinished(null, null, true). That call is made from this worker thread, before
			// the request is sent. The forced-logout handler clears the flag again.
			case TaskOrMethod_HomePreferences:
				// 第一次请求时通知监听者
				if (!((LLSHApplication) mContext.getApplicationContext()).isHomePreferencesFirst) {
					((LLSHApplication) mContext.getApplicationContext()).isHomePreferencesFirst = true;
					this.mTaskListener.taskFinished(null, null, true);
				}
				break;
			case TaskOrMethod_NewsfeedList:
				if (this.mTaskParams != null) {
					if (mTaskParams.containsKey("category")) {
						key = (Integer) this.mTaskParams.get("direction");
					}
				}
				break;
			default:
				break;
			}

			URL methodUrl = new URL(strUrl);
			con = (HttpURLConnection) methodUrl
					.openConnection();
			// TimeOut is multiplied by 1000 for these millisecond setters, so it is read as
			// seconds. A value of 30 gives 30000 ms for both connecting and reading.
			con.setConnectTimeout(Configs.TimeOut * 1000);
			con.setReadTimeout(Configs.TimeOut * 1000);

			String clientInfo = Utils.getClientInfo(mContext);
			con.setRequestProperty("clientInfo", clientInfo);

			String sign = null;
			// Uploads send no Sign header. Every other type is signed with getSign, which hashes
			// the same JSON text that is written to the body.
			switch (this.taskType) {
			case TaskOrMethod_FileUpload:
				break;
			default:
				sign = this.getSign();
				con.setRequestProperty("Sign", sign);
				break;
			}

			// The token header is sent only when a non-empty token is stored.
			String token = DataLoader.getInstance().getUsetInfoKey("token");
			if (token != null && token.length() > 0) {
				con.setRequestProperty("token", token);
			}

			if (this.isPostType) {// 提交数据
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setRequestMethod("POST");
				con.setUseCaches(false);
				con.setInstanceFollowRedirects(true);
				// The body is raw JSON text, not form fields, which is why the content type is
				// text/plain.
				con.setRequestProperty("Content-Type", "text/plain;charset=utf-8");

				// With no parameters nothing is written, and the POST goes out with an empty body.
				if (this.mTaskParams != null && this.mTaskParams.size() > 0) {
					switch (this.taskType) {
					case TaskOrMethod_FileUpload: {// 上传文件
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inJustDecodeBounds = false;
						options.inDither = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;

						// imgPath must name an image file that can be decoded; the full-size
						// bitmap is loaded as ARGB_8888.
						Bitmap sourceBitmap = BitmapFactory.decodeFile(
								(String) this.mTaskParams.get("imgPath"),
								options);

						int width = sourceBitmap.getWidth();
						int height = sourceBitmap.getHeight();

						// Scales so the shorter side becomes 600 px while keeping the aspect
						// ratio. A 1200x800 image gets scale 600/800 = 0.75 and becomes 900x600.
						// An image whose shorter side is 600 or less is left unchanged.
						if (Math.min(width, height) > 600) {
							float scale = 600f / Math.min(width, height);	// 缩放比例
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0,
									0, width, height, matrix, true);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								baos);

						int quality = 100;
						// Each pass recompresses at the current quality and then lowers it by 10,
						// so passes use 100, 90, 80 and so on. The size test uses integer
						// division, so 513000 bytes / 1024 = 500 already ends the loop.
						while (baos.toByteArray().length / 1024 > 500) {  //大于500K则逐步降低质量重新压缩
							baos.reset();   //置为初始状态
							sourceBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);  //实现压缩，并保存到输出流中
							quality -= 10;
						}
						
						// Once the JPEG bytes are in baos the bitmap is no longer needed, so it is
						// released before the upload.
						if(sourceBitmap != null && !sourceBitmap.isRecycled()){
							sourceBitmap.recycle();
							System.gc();
						}
				
						
						ByteArrayInputStream isBm = new ByteArrayInputStream(
								baos.toByteArray());					// 把压缩后的数据存放到ByteArrayInputStream中

						// Copies the JPEG bytes into the request body in 1 KB chunks.
						DataOutputStream outs = new DataOutputStream(con
								.getOutputStream());
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = isBm.read(buffer)) != -1) {
							outs.write(buffer, 0, len);
						}
						isBm.close();
						outs.flush();
						outs.close();
					}
						break;
					default:
						// OutputStreamWriter without a charset uses the platform default, which on
						// Android is UTF-8 and matches the declared content type.
						BufferedWriter out = new BufferedWriter(
								new OutputStreamWriter(con.getOutputStream()));
						out.write(mParamsGsons);
						out.flush();
						out.close();
						break;
					}

				}

			}

			// Reading the response completes the request. An HTTP error status makes this call
			// throw, and the catch below turns that into an Error.
			InputStream inputStream = con.getInputStream();

			this.mTaskResult = this.parseJSON(inputStream);
			// A non-zero errcode marks a server-side failure. An object without errcode, or any
			// array, is handled as success in the else branch.
			if (this.mTaskResult instanceof JSONObject
					&& ((JSONObject) this.mTaskResult).has("errcode")
					&& ((JSONObject) this.mTaskResult).optInt("errcode") != 0) {
				String message = ((JSONObject) this.mTaskResult)
						.optString("errmsg");
				// Codes 5 and 3 force a new login. The message goes to mHandler so the toast and
				// the activity start run on the handler's thread. In this case mTaskResult remains
				// the server's JSONObject.
				if (((JSONObject) mTaskResult).optInt("errcode") == 5  || ((JSONObject) this.mTaskResult).optInt("errcode") == 3) { // 需重新登录
					Message msg = new Message();
					msg.what = 0;
					msg.obj = message;
					mHandler.sendMessage(msg);
				} else {
					// A message containing the text "after 30000ms" is replaced by the localized
					// timeout text.
					if (message != null && message.length() > 0
							&& message.contains("after 30000ms")) {
						message = mContext.getResources().getString(
								R.string.connection_timeout);
					}
					Error error = new Error(message);
					this.mTaskResult = error;
				}
			} else {
				switch (this.taskType) {
				
				// Renames each count key through getRealMsgType, saves the result as JSON in
				// preferences and fires event 17. If two keys map to the same type, the one read
				// later wins. Removing keys through the iterator deletes them from the item, so
				// the listener receives an empty item.
				case TaskOrMethod_PlatformNotifyCount:
					if (this.mTaskResult instanceof JSONObject
							&& ((JSONObject) this.mTaskResult).has("item")) {
						JSONObject obj = ((JSONObject) this.mTaskResult).optJSONObject("item");
						
						JSONObject tmp = null;
						if (obj != null) {
							tmp = new JSONObject();
							Iterator<?> it = obj.keys();
							while (it.hasNext()) {
								String keys = it.next().toString();
								
								tmp.put(DataLoader.getInstance().getRealMsgType(keys), obj.optInt(keys));
								
								it.remove();
							}
						}
						
						if (tmp != null) {
							SharedPreferenceHandler.saveMsgNotify(mContext, tmp.toString());
							
							EventManager.getInstance().sendMessage(17);
						}
					}
					break;
				case TaskOrMethod_PlatformVersionGet:
					if (this.mTaskResult instanceof JSONObject
							&& ((JSONObject) this.mTaskResult).has("item")) {
						// The version item is stored in preferences as JSON text.
						SharedPreferenceHandler.savePlatforVersion(mContext,((JSONObject) this.mTaskResult).optJSONObject("item").toString());
					}
					break;
				// Login, register and info-get replies share one path: the whole reply is saved,
				// its item is saved as user info, and any items array replaces the stored customer
				// properties.
				case TaskOrMethod_CustomerLogin:
				case TaskOrMethod_CustomerRegister:
				case TaskOrMethod_CustomerInfoGet:
					if (this.mTaskResult instanceof JSONObject) {

						SharedPreferenceHandler.saveLoginResult(mContext, ((JSONObject) this.mTaskResult).toString());
						
						if (((JSONObject) this.mTaskResult).has("item")) {
							// When the item has no token, the token currently held by DataLoader
							// is added, so the saved user info keeps the session token.
							JSONObject temp = ((JSONObject) this.mTaskResult).optJSONObject("item");
							
							// 登录的保存下token
							if (temp != null && !(temp.has("token"))) {
								temp.put("token", DataLoader.getInstance().getUsetInfoKey("token"));
							}
							SharedPreferenceHandler.saveUserInfo(mContext,temp.toString());
							
							// 保存登录的用户和密码
							if (this.mTaskParams != null
									&& mTaskParams.containsKey("loginName")
									&& mTaskParams.containsKey("loginPassword")) {
								// Credentials are saved only when the request carried them. The
								// loginName/loginPassword pair is checked before the
								// cellphone/password pair.
								SharedPreferenceHandler.saveLoginParams(mContext,
										(String) this.mTaskParams.get("loginName"),
										(String) this.mTaskParams
												.get("loginPassword"));
							} else if (this.mTaskParams != null
									&& mTaskParams.containsKey("cellphone")
									&& mTaskParams.containsKey("password")) {
								// registration sends cellphone/password (md5): kept as the login, so the next start logs in by itself
								SharedPreferenceHandler.saveLoginParams(mContext,
										(String) this.mTaskParams.get("cellphone"),
										(String) this.mTaskParams.get("password"));
							}

						}

						if (((JSONObject) this.mTaskResult).has("items")) {
							DBManager.getInstance().saveConfig(DBManager.ConfigCustomerProperties, ((JSONObject) this.mTaskResult).optJSONArray("items").toString());
						}
					}
					break;
				// Every stored property with a propertyId gets isDefault true if its id matches
				// the requested propertyId, ignoring case, and false otherwise; the matching index
				// is recorded. For example, ids A, B, C and a request for b give false, true,
				// false and index 1. The updated array then replaces the stored config.
				case TaskOrMethod_CustomerSwitchProperty:
					if (this.mTaskResult instanceof JSONObject) {  //切换小区
						JSONArray arr = DataLoader.getInstance().getPropertyArr();
						if (arr != null && arr.length() > 0) {
							JSONObject obj = null;
							for (int i = 0; i < arr.length(); i++) {
								obj = arr.optJSONObject(i);
								if (obj != null && obj.has("propertyId")) {
									if (obj.optString("propertyId").toString().equalsIgnoreCase((String) this.mTaskParams.get("propertyId"))) {
										obj.put("isDefault", true);
										DataLoader.getInstance().setPropertyIndex(i);
									}else {
										obj.put("isDefault", false);
									}
								}
							}
							
							DBManager.getInstance().saveConfig(DBManager.ConfigCustomerProperties, arr.toString());
						}
					}
					break;
				case TaskOrMethod_HomePreferences:

					// The item object replaces the stored home-preferences config.
					if (this.mTaskResult instanceof JSONObject
							&& ((JSONObject) this.mTaskResult).has("item")) {
						DBManager.getInstance().saveConfig(DBManager.ConfigHomePreferences,
								((JSONObject) this.mTaskResult)
										.optJSONObject("item").toString());
					}
					break;
				// Every list reply is stored as news feeds. Requests that carried a category are
				// also stored through saveMypublish.
				case TaskOrMethod_NewsfeedList:
					if (this.mTaskResult instanceof JSONObject
							&& ((JSONObject) this.mTaskResult).has("items")) {
						DBManager.getInstance().saveNewsfeeds(((JSONObject) this.mTaskResult).optJSONArray("items"));
						
						if(this.mTaskParams != null && mTaskParams.containsKey("category")){
							DBManager.getInstance().saveMypublish(((JSONObject) this.mTaskResult).optJSONArray("items"));
						}
						
					}
					break;
				default:
					break;
				}

				inputStream.close();
			}

		} catch (Exception e) {
			// Any failure becomes an Error, including JSON exceptions thrown by the puts above. A
			// socket timeout gets the localized timeout text; other exceptions use their own
			// message, which can be null.
			Error error = new Error(e instanceof SocketTimeoutException ? mContext.getResources().getString(
					R.string.connection_timeout) : e.getMessage());
			this.mTaskResult = error;
		} finally {
			// The connection is released whether the request succeeded or failed.
			if (con != null)
				con.disconnect();
		}

		return null;
	}

	// Maps each TaskType to its path, and types without a case give null. Some types share a path,
	// such as both activity lists, both favour lists and both bill lists, so only their parameters
	// differ on the wire.
	private static String getMethodUrl(TaskType type,
			HashMap<String, Object> params) {
		String methodUrl = null;
		switch (type) {

		case TaskOrMethod_CustomerLogin:// 登录
			methodUrl = "customer/login";
			break;
		case TaskOrMethod_CustomerLogout:
			methodUrl = "customer/logout";
			break;
		case TaskOrMethod_CustomerRegister:// 注册
			methodUrl = "customer/register";
			break;
		case TaskOrMethod_VerifyCodeGet:
			methodUrl = "verifyCode/get";
			break;
		case TaskOrMethod_CustomerCregister:
			methodUrl = "customer/cregister";
			break;
		case TaskOrMethod_PasswordReset:// 忘记密码
			methodUrl = "password/reset";
			break;
		case TaskOrMethod_PasswordUpdate:// 修改密码
			methodUrl = "password/update";
			break;
		case TaskOrMethod_DistrictCityList:// 获取地区
			methodUrl = "district/city/list";
			break;
		case TaskOrMethod_PropertyList:// 获取小区
			methodUrl = "property/list";
			break;
		case TaskOrMethod_CodeGet:
			methodUrl = "code/get";
			break;
		case TaskOrMethod_CodeVerify:
			methodUrl = "code/verify";
			break;
		case TaskOrMethod_CustomerProperties:
			methodUrl = "customer/properties";
			break;
		case TaskOrMethod_CustomerPropertyAdd:
			methodUrl = "customer/property/add";
			break;
		case TaskOrMethod_CustomerPropertyDelete:
			methodUrl = "customer/property/delete";
			break;
		case TaskOrMethod_CustomerSwitchProperty:
			methodUrl = "customer/switchProperty";
			break;
		case TaskOrMethod_HomePreferences:
			methodUrl = "home/preferences";
			break;
		case TaskOrMethod_FileUpload:
			methodUrl = "file/upload";
			break;
		case TaskOrMethod_NewsfeedAdd:
			methodUrl = "newsfeed/add";
			break;
		case TaskOrMethod_NewsfeedList:
			methodUrl = "newsfeed/list";
			break;

		case TaskOrMethod_NewsfeedGet:
			methodUrl = "newsfeed/get";
			break;

		case TaskOrMethod_NewsfeedDelete:
			methodUrl = "newsfeed/delete";
			break;

		case TaskOrMethod_NewsfeedCommentList:
			methodUrl = "newsfeedComment/list";
			break;

		case TaskOrMethod_NewsfeedCommentAdd:
			methodUrl = "newsfeedComment/add";
			break;

		case TaskOrMethod_NewsfeedCommentDelete:
			methodUrl = "newsfeedComment/delete";
			break;

		case TaskOrMethod_NewsfeedThumbupSetStatus:
			methodUrl = "newsfeedThumbup/setStatus";
			break;

		case TaskOrMethod_HousekeepPreferences:
			methodUrl = "housekeep/preferences";
			break;

		case TaskOrMethod_RepairList:
			methodUrl = "repair/list";
			break;
		case TaskOrMethod_RepairAdd:
			methodUrl = "repair/add";
			break;
		case TaskOrMethod_RepairCancel:
			methodUrl = "repair/cancel";
			break;
		case TaskOrMethod_RepairProgress:
			methodUrl = "repair/progress";
			break;
		case TaskOrMethod_RepairRate:
			methodUrl = "repair/rate";
			break;

		case TaskOrMethod_MerchantDetail:
			methodUrl = "merchant/get";
			break;
			
		case TaskOrMethod_ContentList:
			methodUrl = "content/list";
			break;
		case TaskOrMethod_ContentGet:
			methodUrl = "content/get";
			break;
		case TaskOrMethod_MerchantCategories:
			methodUrl = "merchant/categories";
			break;
		case TaskOrMethod_MerchantList:
			methodUrl = "merchant/list";
			break;
		case TaskOrMethod_MeterReadingLast:
			methodUrl = "meterReading/last";
			break;
		case TaskOrMethod_MeterReadingAdd:
			methodUrl = "meterReading/add";
			break;
		case TaskOrMethod_HandbookList:
			methodUrl = "handbook/list";
			break;

		case TaskOrMethod_ActivityAllList:
			methodUrl = "activity/list";

			break;
		case TaskOrMethod_ActivityMyList:
			methodUrl = "activity/list";

			break;
		case TaskOrMethod_ActivityAdd:
			methodUrl = "activity/add";

			break;
		case TaskOrMethod_ActivityDelete:
			methodUrl = "activity/delete";

			break;
		case TaskOrMethod_ActivityDone:
			methodUrl = "activity/done";

			break;
		case TaskOrMethod_ActivityAttendAdd:
			methodUrl = "activity/attend/add";

			break;
		case TaskOrMethod_ActivityAttendDelete:
			methodUrl = "activity/attend/delete";

			break;
		case TaskOrMethod_ActivityCommentList:
			methodUrl = "activity/comment/list";

			break;
		case TaskOrMethod_ActivityCommentAdd:
			methodUrl = "activity/comment/add";

			break;
		case TaskOrMethod_ActivityCommentDelete:
			methodUrl = "activity/comment/delete";

			break;
		case TaskOrMethod_ActivityGet:
			methodUrl = "activity/get";
			break;

		case TaskOrMethod_FmarketTypeList:
			methodUrl = "fmarket/type/list";

			break;
		case TaskOrMethod_FmarketItemList:
			methodUrl = "fmarket/item/list";

			break;
		case TaskOrMethod_FmarketItemAdd:
			methodUrl = "fmarket/item/add";

			break;
		case TaskOrMethod_FmarketItemEdit:
			methodUrl = "fmarket/item/edit";

			break;
		case TaskOrMethod_FmarketItemDelete:
			methodUrl = "fmarket/item/delete";

			break;
		case TaskOrMethod_FavourAllList:
			methodUrl = "favour/list";
			break;
		case TaskOrMethod_FavourMyList:
			methodUrl = "favour/list";
			break;

		case TaskOrMethod_FavourAdd:
			methodUrl = "favour/add";

			break;
		case TaskOrMethod_FavourDelete:
			methodUrl = "favour/delete";

			break;
		case TaskOrMethod_FavourDone:
			methodUrl = "favour/done";

			break;
		case TaskOrMethod_FavourCommentList:
			methodUrl = "favour/comment/list";

			break;
		case TaskOrMethod_FavourCommentAdd:
			methodUrl = "favour/comment/add";

			break;
		case TaskOrMethod_FavourCommentDelete:
			methodUrl = "favour/comment/delete";

			break;
		case TaskOrMethod_FavourGet:
			methodUrl = "favour/get";
			break;

		case TaskOrMethod_PointsList:
			methodUrl = "points/list";

			break;

		case TaskOrMethod_BillList:
			methodUrl = "bill/list";

			break;

		case TaskOrMethod_BillListHistory:
			methodUrl = "bill/list";
			break;
		case TaskOrMethod_BillGet:
			methodUrl = "bill/get";
			break;

		case TaskOrMethod_InviteCodeGet:
			methodUrl = "inviteCode/get";
			break;
		case TaskOrMethod_InviteCodeList:
			methodUrl = "inviteCode/list";
			break;

		case TaskOrMethod_VerifyRequestList:
			methodUrl = "verifyRequest/list";
			break;
		case TaskOrMethod_VerifyRequestApprove:
			methodUrl = "verifyRequest/approve";
			break;
		case TaskOrMethod_CustomerList:
			methodUrl = "customer/list";
			break;
		case TaskOrMethod_CustomerAdd:
			methodUrl = "customer/add";
			break;
		case TaskOrMethod_CustomerDelete:
			methodUrl = "customer/delete";
			break;
			
		case TaskOrMethod_PlatformVersionGet:
			methodUrl = "platform/version/get";
			break;
			
		case TaskOrMethod_CustomerInfoUpdate:
			methodUrl = "customer/info/update";
			break;
		case TaskOrMethod_CustomerInfoGet:
			methodUrl = "customer/info/get";
			break;
		case TaskOrMethod_PlatformNotifyCount:
			methodUrl = "platform/notify/count";
			break;
		case TaskOrMethod_PlatformNotifyList:
			methodUrl = "platform/notify/list";
			break;
		case TaskOrMethod_PlatformNotifyRead:
			methodUrl = "platform/notify/read";
			break;
		case TaskOrMethod_CustomerCheckin:
			methodUrl = "customer/checkin";
			break;
		case TaskOrMethod_OrderCreate:
			methodUrl = "order/create";
			break;
		case TaskOrMethod_OrderPay:
			methodUrl = "order/pay";
			break;
		case TaskOrMethod_PlatformInfoGet:
			methodUrl = "platform/info/get";
			break;
		case TaskOrMethod_PlatformLoggingAdd:
			methodUrl = "platform/logging/add";
			break;
		default:
			break;
		}
		// Builds ServerUrl + path + ".do". For example, customer/login gives ServerUrl followed by
		// customer/login.do, so ServerUrl has to supply any separating slash itself.
		if (methodUrl != null && methodUrl.length() != 0) {
			methodUrl = String.format("%s%s.do", Configs.ServerUrl,
					methodUrl);
			// String values are URL-encoded as UTF-8; other values are added through %s without
			// encoding. Example: {name: "a b", page: 2} gives ?name=a+b&page=2& in the map's
			// iteration order, ending with an ampersand.
			if (params != null && params.size() != 0) {
				String getParaString = "";
				for (String key : params.keySet()) {
					Object obj = params.get(key);
					if (obj instanceof String) {
						String value = (String) obj;

						try {
							value = URLEncoder.encode(value, "utf-8");  //get请求的要做下urlencoder
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						getParaString += String.format("%s=%s&", key, value);
					} else {
						getParaString += String.format("%s=%s&", key,
								params.get(key));
					}
				}
				methodUrl = String.format("%s?%s", methodUrl, getParaString);
			}
		}
		return methodUrl;
	}

	// Reads the whole body as UTF-8, joining lines with no separator, and picks the parser by the
	// first character: [ gives a JSONArray, { gives a JSONObject, and anything else returns null.
	// A read or parse exception returns an Error with the localized timeout or load-failure text.
	// This method uses the static context, so setApplicationContext must have run first.
	public static Object parseJSON(InputStream inputStream) {
		Object returnObject = null;
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
			String bf;
			while ((bf = bufferReader.readLine()) != null) {
				sb.append(bf);

			}

			String sbStr = sb.toString();
			if (sbStr != null) {
				if (sbStr.startsWith("[")) {
					JSONArray obj = new JSONArray(sbStr);
					returnObject = obj;
				} else if (sbStr.startsWith("{")) {
					JSONObject obj = new JSONObject(sbStr);
					returnObject = obj;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			returnObject = new Error(mContext.getResources().getString(
					e instanceof SocketTimeoutException ? R.string.connection_timeout : R.string.load_fail));
		}catch (Error ee) {
			// 内存溢出  OOM
			returnObject = new Error(mContext.getResources().getString(R.string.load_fail));
		}
		return returnObject;
	}

	// Value for the Sign header. It is the MD5 of the parameter JSON followed by the token when
	// both exist, the MD5 of the JSON alone without a token, and the MD5 of the token alone
	// without parameters. It is an empty string when there are neither, or when anything fails.
	// For example, params {"a":1} and token t hash the text {"a":1}t.
	@SuppressLint("DefaultLocale")
	private String getSign() {
		try {
			String token = DataLoader.getInstance().getUsetInfoKey("token");
			if (token == null || token.length() == 0) {
				if (this.mTaskParams != null && this.mTaskParams.size() > 0) {
					return MD5.getStringMD5String(this.mParamsGsons);
				} else {
					return "";
				}
			} else {
				if (this.mTaskParams != null && this.mTaskParams.size() > 0) {
					return MD5.getStringMD5String(this.mParamsGsons + token);
				} else {
					return MD5.getStringMD5String(token);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	// Built with the no-argument constructor, so it runs on the Looper of the thread that created
	// the Task. Message 0 carries the server's text and triggers the forced logout.
	Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// LoginActivity is started with FLAG_ACTIVITY_NEW_TASK, which Android requires
				// when starting from a non-Activity context such as the application context. The
				// other open activities are then finished.
				Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
				//需重新登录，则删除本地用户信息，并跳到登录页
				Intent intent = new Intent(mContext,LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				((LLSHApplication) mContext.getApplicationContext()).finishActivityList();
				((LLSHApplication) mContext.getApplicationContext()).isHomePreferencesFirst = false;
				// Logout and clearing all preferences run after the navigation. A failure here is
				// only printed, so the login screen still appears.
				try {
					DataLoader.getInstance().logoutCustom();
					SharedPreferenceHandler.removeAllSharedPreference(mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
		
	};

}
