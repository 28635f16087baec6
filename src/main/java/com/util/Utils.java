/*
 * Static helpers for an Android app cover screen-size arithmetic, image-URL size suffixes,
 * filtering and in-place removal on org.json arrays, timestamp parsing and display, network
 * checks, and app and device identity strings. Timestamps come in as 17-digit strings: toDate
 * parses them through a per-thread parser, and friendlyTime, getStandardTime and getFormatTime
 * format the resulting Date. The only shared state is the date formatters. isWiFiAvailable and
 * getHardwareID are instance methods, so they need a Utils object, unlike the rest.
 */
package com.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralrerio.android.R;
import com.ralrerio.model.Configs;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class Utils {

	// Each thread lazily gets its own parser for the yyyyMMddHHmmssSSS pattern, which every toDate
	// call uses.
	private static final ThreadLocal<SimpleDateFormat> dateFormater2 = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHHmmssSSS");
		}
	};    

	// These three formatters are single static instances shared by every caller of
	// getStandardTime.
	private static SimpleDateFormat formatYMD = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat formatYMDHM = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static SimpleDateFormat formatYMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Dp单位转换为Px像素
	 * @param context
	 *            上下关联
	 * @param dip
	 *            Dp值
	 * @return 实际Px像素
	 */
	public static int dipToPixels(Context context, float dip) {
		// The result is truncated toward zero: with density 1.5, a value of 10.9 dip gives 16.35,
		// which becomes 16.
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density);
	}

	/**
	 * 按640宽度基准换算为当前屏幕下的像素高度
	 * @param handset
	 * @param height
	 * @return
	 */
	public static int realHeight(Context handset, int height) {
		int handsetWidth = handset.getResources().getDisplayMetrics().widthPixels;
		// The width is scaled by height/640. On a 1080-pixel-wide screen a height of 100 gives
		// 1080 / 6.4 = 168.75, which becomes 168. A height of 0 makes the divisor infinite, so the
		// result is 0.
		return (int) (handsetWidth / (640.0 / height));
	}
	
	/**
	 * 动态比例
	 */
	public static int getUserPicHeight(Context handset) {
		// The quotient is truncated toward zero.
		return (int) (handset.getResources().getDisplayMetrics().widthPixels / 3.3783783783783785);
	}
	
	public static String getClientInfo(Context context) {
		// This builds model|android|OS release|versionName|versionCode|width*height|densityDpi. If
		// the package lookup fails, versionName is appended as the text "null" and versionCode as
		// 0.
		return new StringBuilder(String.valueOf(Build.MODEL)).append("|").append("android").append("|")
				.append(Build.VERSION.RELEASE).append("|").append(getVersionName(context)).append("|")
				.append(getVersionNumber(context)).append("|").append(context.getResources().getDisplayMetrics().widthPixels)
				.append("*").append(context.getResources().getDisplayMetrics().heightPixels).append("|")
				.append(context.getResources().getDisplayMetrics().densityDpi).toString();
	}
	
	public static void removeSoftKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) 
		 activity.getSystemService(Context.INPUT_METHOD_SERVICE);   
		// The window token is taken from the focused view, so nothing is hidden when no view has
		// focus.
		if (activity.getCurrentFocus() != null) {
		  imm.hideSoftInputFromWindow(activity.getCurrentFocus()
		     .getWindowToken(), 0);	
		}
	}
	/**
	 *  获取精确到小图的链接地址
	 * @param prefix
	 * @return
	 */
	public static String getResolutionUrl(String prefix) {
		String standard = "_M" ;
		// Every occurrence anywhere in the string is rewritten, not only a trailing extension, so
		// "a/b.jpg" becomes "a/b_M.jpg". Case variants are matched separately, and mixed case such
		// as ".Jpg" is left alone.
		return  prefix.replace(".jpg", standard + ".jpg").replace(".jpeg", standard +".jpeg")
				.replace(".png", standard + ".png").replace(".JPG", standard + ".JPG").replace(".JPEG", 
				standard + ".JPEG").replace(".PNG", standard + ".PNG");
	}
	/**
	 * 
	获取精确到不同规格图的链接地址
	 */
	public static String getResolutionUrlL(String prefix) {
		String standard = "_L" ;
		// This is the same rewrite as getResolutionUrl but with the "_L" marker, so "a/b.png"
		// becomes "a/b_L.png".
		return prefix.replace(".jpg", standard + ".jpg").replace(".jpeg", standard +".jpeg")
				.replace(".png", standard + ".png").replace(".JPG", standard + ".JPG").replace(".JPEG", 
				standard + ".JPEG").replace(".PNG", standard + ".PNG");
	}
	
	// This removes the element in place by reaching the array's private "values" list through
	// reflection, so the caller's array shrinks and later indices shift down by one. A negative or
	// too-large index does nothing, and any reflection failure is silently ignored.
	public static void removeIndex(JSONArray array , int index){
		if(index >= 0){
			try {
				Field valuesField = JSONArray.class.getDeclaredField("values");
				valuesField.setAccessible(true);
				List<Object> values = (List<Object>) valuesField.get(array);
				if(index < values.size()){
					values.remove(index);
				}
			} catch (Exception e) {}
		}
	};
	// Null or empty input is returned as the same reference, while any other input gets a new
	// array. An object is kept only if it has the field and optBoolean reads it as false, which
	// includes false, "false" and values that optBoolean cannot read as a boolean. Non-object
	// elements are dropped.
	public static JSONArray getFiltrData(JSONArray array , String feildName) {
		JSONArray temp = null ;
		if(array != null && array.length() != 0) {
			temp = new JSONArray();
			for(int i = 0 ;i < array.length() ; i ++) {
				JSONObject each = array.optJSONObject(i);
				if(each != null && each.has(feildName) && each.optBoolean(feildName) == false) {
					temp.put(each);
				}
			}
		} else {
			temp = array ;
		}
		return temp;
	}
	
	public static JSONArray getFiltrDataNewsfeed(JSONArray array , String feildName) {
		JSONArray temp = null ;
		if(array != null && array.length() != 0) {
			temp = new JSONArray();
			for(int i = 0 ;i < array.length() ; i ++) {
				JSONObject each = array.optJSONObject(i);
				// The field is compared as a string, so only values whose string form is "0" are
				// kept.
				if(each != null && each.has(feildName) && each.optString(feildName).equalsIgnoreCase("0")) {
					temp.put(each);
				}
			}
		} else {
			temp = array ;
		}
		return temp;
	}
	
	public static String[] getPicResolution(String path) {
		String[] pc = null ;
		if(path != null && path.length() != 0 && path.contains("_")
				&& path.contains(".") && path.contains("x")){
			try {
				// Everything after the last underscore up to its first dot is split on "x". For
				// "img_640x480.jpg", this takes "640x480.jpg", then "640x480", then ["640","480"].
				// The result is null when a precondition fails, and the array can hold a single
				// element if no "x" follows the last underscore.
				pc = path.substring(path.lastIndexOf("_") + 1).split("\\.")[0].split("x");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pc;
	}
	
	public static String urlEncoder(String str){
		try {
			// Encoding uses form rules, so a space becomes "+". If the exception is caught, the
			// input is returned unchanged.
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		return str ;
	}
	
	/**
	 * 弹出确认拨号对话框，确认后拨打该号码
	 * @param context
	 * @param num
	 */
	public static void showConfirmCallDialog(final Context context , final String  num) {
		// num must be non-null because its length is read on confirm. The negative button only
		// dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(R.string.confirm_call).setMessage(num)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(num.length() == 0) {
					Toast.makeText(context, context.getString(R.string.call_num_error), Toast.LENGTH_SHORT).show();
				} else {
					// ACTION_CALL dials straight away rather than opening the dialer, which
					// requires the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + num ));
					context.startActivity(intent);				
				}
			}
		}).show();
	}
	
	/**
	 * 释放掉Bitmap
	 * @param photo
	 */
	public static void destoryBimap(Bitmap photo) {
		// Null or already-recycled bitmaps are skipped, so repeated calls are harmless.
		if (photo != null && !photo.isRecycled()) {
			photo.recycle();
		}
	}

	public static boolean isMobileNO(String mobiles) {
		// matches() requires the whole string to fit: 11 digits, where the first is 1 and the
		// second is 3, 5 or 8. "13812345678" passes and "17012345678" fails.
		String telRegex = "[1][358]\\d{9}";
		if (TextUtils.isEmpty(mobiles)) {
			return false;
		}

		return mobiles.matches(telRegex);
	}
	
	public static String friendlyTime(Context context , String sdate) {  
        Date time = toDate(sdate);  
        if(time == null) {return "Unknown";}  
        String ftime = "";  
        Calendar cal = Calendar.getInstance();  

        long getTime = time.getTime();
        long getTimeInMillis = cal.getTimeInMillis();
        
        long t1 = getTimeInMillis / 1000;
        long t2 = getTime / 1000;
        int distance = (int) (t1 - t2);
        // Anything under 60 seconds, including future times whose distance is negative, is shown
        // as the time_now string.
        if(distance < 60 ) {
        	ftime = context.getResources().getString(R.string.time_now);
        } else {
            // Day numbers are counted in the device's time zone, so the count of days changes at
            // local midnight.
            long lt = (getTime + cal.getTimeZone().getOffset(getTime)) / 86400000;
            long ct = (getTimeInMillis + cal.getTimeZone().getOffset(getTimeInMillis)) / 86400000;
            int days = (int) (ct - lt);  
            if (days == 0) {  
                // The hours are whole hours, floored. A time 5h40m earlier on the same local day
                // gives "5" plus time_hour. A time 90 seconds earlier gives hour 0 and then max(1,
                // 1) = 1 plus time_second.
                int hour = (int) ((getTimeInMillis - getTime) / 3600000);  
                if(hour == 0)  
                    ftime = Math.max((getTimeInMillis - getTime) / 60000, 1) + context.getResources().getString(R.string.time_second);  
                else   
                    ftime = hour + context.getResources().getString(R.string.time_hour);  
            }else if(days == 1) {
            	// Because days are counted by local date, something posted 10 minutes before
            	// midnight and viewed 10 minutes after it gives days = 1 and reads as yesterday.
            	ftime = context.getResources().getString(R.string.time_yestoday);
            } else {
            	ftime = days + context.getResources().getString(R.string.time_day);  
            }
        }
        return ftime;  
	}
	
	public static Date toDate(String sdate) {  
		Date date = null ;
		try {
			// An unparseable string gives null, which every caller turns into "Unknown".
			date = dateFormater2.get().parse(sdate);
		} catch (ParseException e) {}
		return date;
	}
	/**
	 *  精确到天-100001，精确到分-100002，其他类型精确到秒
	 * @param time
	 * @param type
	 * @return
	 */
	public static String getStandardTime(String  time , int type) {
		Date date = toDate(time);
		String value = "Unknown";
		// The type values are compared against the Configs constants, and any other value falls
		// through to the seconds format.
		if(date != null){
			switch(type){
			case Configs.DateFormatYMD: value = formatYMD.format(date); break;
			case Configs.DateFormatYMDHM: value = formatYMDHM.format(date); break;
			default: value = formatYMDHMS.format(date); break;
			}
		}
		return  value;
	}
	
	public static long getTotalTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// The current local time is encoded as a 17-digit number that orders by time and fits
		// within a long's 19-digit range.
		return 	Long.parseLong(sdf.format(new Date()));
	}
	/**
	 * type 1 使用 time_format2 格式，其他类型使用 time_format1 格式
	 * @param time
	 * @param type
	 * @return
	 */
	public static String getFormatTime(Context context , String time , int type) {
		Date date = toDate(time);
		String formatValue = "Unknown";
		// The patterns are read from string resources on each call, so they follow the active
		// locale's resources.
		if(date != null){
			SimpleDateFormat sdf1 = new SimpleDateFormat(
					context.getResources().getString(R.string.time_format1));
			SimpleDateFormat sdf2 = new SimpleDateFormat(
					context.getResources().getString(R.string.time_format2));
			switch(type){
			case 0:  formatValue = sdf1.format(date);
			break;
			case 1 : formatValue = sdf2.format(date);
			break;
			default: formatValue = sdf1.format(date);
			break;
			}
		}
		return formatValue;
	}
	
	/**
	 * 是否有网络可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isInternetAvaiable(Context context) {

		ConnectivityManager mannager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mannager.getActiveNetworkInfo();
		// The active network must be both available and connected. Having no active network gives
		// false.
		if (info != null && info.isAvailable() && info.isConnected()) {
			return true;
		}
		return false;
	}
	
	public static int getVersionNumber(Context context){
		String pn = context.getPackageName();
		PackageInfo pinfo;
		int code = 0;
		try {
			pinfo = context.getPackageManager().getPackageInfo(pn,
					PackageManager.GET_CONFIGURATIONS);
			code = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}
	
	/**
	 * 取得本地客户端的版本号
	 * 
	 * @return String
	 */
	public static String getVersionName(Context context) {
		String pn = context.getPackageName();
		PackageInfo pinfo;
		String code = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(pn,
					PackageManager.GET_CONFIGURATIONS);
			code = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * 系统sdk版本号
	 * 
	 * @return
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			// Build.VERSION.SDK is the string form of the API level, and 0 is returned if it does
			// not parse.
			version = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;

	}
	
	/**
	 * 
	 * 
	 * @return return local ip address
	 */
	public static String getLocalIpAddress() {
		String ipaddress = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// 遍历所用的网络接口
			while (en.hasMoreElements()) {
				// 拿到每一个网络接口
				NetworkInterface intf = en.nextElement();
				// 遍历当前接口下的所有ip
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {// 排除127.0.0.1等
						// Each non-loopback address is appended after a ";", and afterwards only
						// the text after the last ";" is kept. If A then B are enumerated, the
						// result is B, which may be an IPv6 address. The result is "" when no
						// address is found or the enumeration throws.
						ipaddress = ipaddress + ";"
								+ (inetAddress.getHostAddress().toString());
					}
				}
			}
		} catch (SocketException e) {

		}
		if (ipaddress != null) {
			int index = ipaddress.lastIndexOf(";");
			if (index != -1) {
				ipaddress = ipaddress.substring(index + 1);
			}
		}
		return ipaddress;
	}

	public boolean isWiFiAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Only networks whose type name is exactly "WIFI" and that are connected
					// count.
					if (info[i].getTypeName().equals("WIFI")
							&& info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取硬件唯一ID，依次尝试：
	 * IMEI（前缀 i.）、硬件序列号（前缀 s.）、MAC地址（前缀 m.）、ANDROID_ID（前缀 a.）
	 */

	public String getHardwareID(Context context) {
		if (context == null) {
			return null;
		}

		String strId = null;
		// try to get a sensitive ID
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			strId = tm.getDeviceId();
		}
		// The sources are tried in a fixed order, and the first that passes its length check is
		// returned with its prefix. An IMEI needs more than 5 characters.
		if (strId != null && strId.length() > 5) {
			// prefered: IMEI
			strId = "i." + strId;
			return strId;
		}
		// now try the reflection version
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// SystemProperties.get is reached through reflection. The "none" default is under 8
			// characters, so a missing ril.serialnumber falls back to ro.serialno. Any reflection
			// failure skips on to the MAC step.
			strId = (String) (get.invoke(c, "ril.serialnumber", "none"));
			if (strId == null || strId.length() < 8) {
				strId = (String) (get.invoke(c, "ro.serialno", "none"));
			}
			if (strId != null && strId.length() > 7) {
				// prefered: hardware serialno
				strId = "s." + strId;
				return strId;
			}
		} catch (Exception e) {
		}
		// try get a less sensitive ID
		strId = null;
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				strId = info.getMacAddress();
			}
		}
		if (strId != null && strId.length() > 8) {
			// next: Mac Address
			strId = "m." + strId;
			return strId;
		}
		// bad: Androidid(changed when factory restored)
		strId = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		// When ANDROID_ID is null or 8 characters or fewer, it is returned as is, without the "a."
		// prefix.
		if (strId != null && strId.length() > 8) {
			strId = "a." + strId;
		}
		return strId;
	}
	
	// This does the same reflective in-place removal as removeIndex, but the parameters are in the
	// reverse order and reflection failures are thrown to the caller.
	public static void removeFromJSONArry(int index , JSONArray list) throws Exception {
		if(index >= 0) {
			Field valuesField = JSONArray.class.getDeclaredField("values");
			valuesField.setAccessible(true);
			List<Object> values = (List<Object>) valuesField.get(list);
			if(index < values.size()) {
				values.remove(index);
			}
		}
	}
	
	public static String DateFormat(String str, String format) {
		// The input must be 12 digits in the form yyyyMMddHHmm; input that does not parse gives
		// "Unknown", as the other date helpers here do.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		Date dDate = null;
		try {
			dDate = sdf.parse(str);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// 实例化SimpleDateFormat并使用指定的模式
		SimpleDateFormat sdf2 = new SimpleDateFormat(format);
		// 将日期转换为指定格式的字符串
		String formationDate = dDate == null ? "Unknown" : sdf2.format(dDate);
		return formationDate;
	}
	
}
