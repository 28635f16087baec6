/*
 * Reads and writes small app settings, each group in its own SharedPreferences file named by a
 * constant, through paired save and get methods. Savers open an editor, put values and commit
 * synchronously; getters return a fixed default when a key is absent. The MsgNotify pair holds the
 * JSON string that DefineHandler parses and rewrites. removeAllSharedPreference resets the login,
 * user and notification groups by saving null into them.
 */
package com.ralrerio.handler;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHandler {

	static final String STRING_SAVEGUIDE = "Guide";
	/**
	 * Mode 0 is Context.MODE_PRIVATE. Writes 1 as a one-time marker; getGuideMsg reads 0 until
	 * this has run, so callers can tell whether it has ever been called.
	 */
	public static void saveGuideMsg(Context context) throws Exception {

		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVEGUIDE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("guide", 1);

		editor.commit();
	}
	/**
	 * Returns the stored marker as a boxed Integer, 0 when saveGuideMsg has never written it.
	 */
	public static Integer getGuideMsg(Context context)
			throws Exception {

		int guide = 0;
		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVEGUIDE, 0);
		guide = settings.getInt("guide", 0);

		return guide;
	}
	
	static final String STRING_SAVECenterTab = "CenterTab";
	/**
	 * Same one-time marker pattern as the guide flag, but kept in the separate CenterTab file
	 * under key centertab.
	 */
	public static void saveFirstCenterTab(Context context) throws Exception {

		SharedPreferences settings = context.getSharedPreferences(STRING_SAVECenterTab, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("centertab", 1);

		editor.commit();
	}
	public static Integer getFirstCenterTab(Context context)throws Exception {

		int centertab = 0;
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVECenterTab, 0);
		centertab = settings.getInt("centertab", 0);
		return centertab;
	}
	
	static final String STRING_SAVELoginResult = "LoginResult";
	/**
	 * 保存登陆结果信息
	 * 
	 * @param context
	 * @param LoginResult
	 * @throws Exception
	 */
	public static void saveLoginResult(Context context, String LoginResult)
			throws Exception {

		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVELoginResult, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("loginResult", LoginResult);

		editor.commit();
	}

	/**
	 * 获取登陆结果信息
	 * 
	 * @param context
	 * @return 登陆结果信息
	 * @throws Exception
	 */
	public static String getLoginResult(Context context) throws Exception {

		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVELoginResult, 0);

		// Null when nothing has been saved or after removeAllSharedPreference.
		return settings.getString("loginResult", null);
	}

	static final String STRING_SAVELoginParams = "LoginParams";

	/**
	 * 保存登陆参数信息
	 * 
	 * @param context
	 * @param userName
	 * @param password
	 * @throws Exception
	 */
	public static void saveLoginParams(Context context, String userName,
			String password) throws Exception {

		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVELoginParams, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Both fields go into one editor and one commit, so they are stored together.
		editor.putString("userName", userName);
		editor.putString("password", password);
		editor.commit();
	}

	/**
	 * 获取登陆参数信息
	 * 
	 * @param context
	 * @return 登陆信息：String[]{userName,password}
	 * @throws Exception
	 */
	public static String[] getLoginParams(Context context) throws Exception {

		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVELoginParams, 0);
		String[] loginParams = new String[] {
				settings.getString("userName", null),
				settings.getString("password", null) };
		// Only a complete pair is returned; if either entry is absent, including after
		// removeAllSharedPreference, the result is null rather than an array with a null slot.
		if (loginParams[0] == null || loginParams[1] == null) {
			loginParams = null;
		}
		return loginParams;
	}

	static final String STRING_SAVEUSERINFO = "UserInfo";

	/**
	 * 保存用户信息
	 * 
	 * @param context
	 * @param userinfo
	 *            用户信息
	 * @throws Exception
	 */
	public static void saveUserInfo(Context context, String userinfo)
			throws Exception {
		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVEUSERINFO, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userinfo", userinfo);

		editor.commit();
	}

	/**
	 * 获取保存的用户信息
	 * 
	 * @param context
	 * @return 用户信息
	 * @throws Exception
	 */
	public static String getUserInfo(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVEUSERINFO, 0);

		// Null until saveUserInfo stores a value, and again after the clear-all routine.
		return settings.getString("userinfo", null);
	}

	/**
	 * 清空所有信息，如登陆结果，登陆参数，用户信息等
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void removeAllSharedPreference(Context context)
			throws Exception {

		// Passing null to putString removes the key, so each later getter falls back to its
		// default; the guide, centre-tab, push-id and platform-version files are left untouched.
		saveLoginResult(context, null);
		saveUserInfo(context, null);
		saveLoginParams(context, null, null);
		saveMsgNotify(context, null);
	}

	static final String STRING_SAVEJPushRegistrar = "JPushRegistrar";

	public static void saveJPushRegistrar(Context context, String appid)
			throws Exception {
		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVEJPushRegistrar, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("jpush_id", appid);
		editor.commit();
	}

	public static String getJPushRegistrar(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(
				STRING_SAVEJPushRegistrar, 0);
		// Unlike the other string getters this defaults to an empty string, so callers never
		// receive null here.
		String device_token = settings.getString("jpush_id", "");
		return device_token;
	}

	static final String STRING_SAVEMsgNotify = "MsgNotify";
	public static void saveMsgNotify(Context context, String msgNotify)throws Exception {
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVEMsgNotify, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The value is stored as given without parsing; DefineHandler.getMsgNotifyObj turns a
		// string that fails to parse into null.
		editor.putString("MsgNotify", msgNotify);
		editor.commit();
	}

	public static String getMsgNotify(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVEMsgNotify, 0);
		return settings.getString("MsgNotify", null);
	}

	static final String STRING_SAVEPlatforVersion = "PlatforVersion";
	public static void savePlatforVersion(Context context, String platforVersoin) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVEPlatforVersion, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("platforversion", platforVersoin);
		editor.commit();
	}

	public static String getPlatforVersion(Context context) throws Exception{
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVEPlatforVersion, 0);
		// Null when no version has been saved.
		return settings.getString("platforversion", null);
	}
}
