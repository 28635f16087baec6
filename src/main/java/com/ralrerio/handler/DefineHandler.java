/*
 * Maps string codes to EntryType values and keeps per-type notification flags in one JSON object
 * persisted via SharedPreferenceHandler. Every read re-parses the saved string, and
 * updateMsgNotify rewrites the whole object, so nothing is cached between calls.
 */
package com.ralrerio.handler;

import android.content.Context;

import com.ralrerio.model.EntryType;

import java.util.HashMap;

import org.json.JSONObject;

public class DefineHandler {

	
	/**
	 * Fixed lookup table from code string to EntryType, filled once in an instance initializer;
	 * codes not listed here resolve to Type_Unknown.
	 */
	static final HashMap<String,EntryType> mEntryMap = new HashMap<String,EntryType>(){

		private static final long serialVersionUID = 1L;

		{
			put("1", EntryType.Type_Newfeed);
			put("5", EntryType.Type_Repair);
			put("7", EntryType.Type_Property);
			put("92", EntryType.Type_NearService);
			put("2", EntryType.Type_Lly);
			put("3", EntryType.Type_Help);
			put("6", EntryType.Type_Bulletin);
			put("9", EntryType.Type_PropertyGuide);
			put("53", EntryType.Type_Feedback);
			put("91", EntryType.Type_MeterRead);
		}
	};

	/**
	 * Null, empty and unlisted codes all yield Type_Unknown, so callers never get null.
	 */
	public static EntryType getEntryType(String data){
		if(data==null || data.length()==0){
			return EntryType.Type_Unknown;
		}
		if(mEntryMap.containsKey(data)){
			return mEntryMap.get(data);
		}
		return EntryType.Type_Unknown;
	}
	
	
	/**
	 * 消息推送{"7":1,"5":1}
	 * @param context
	 * @return
	 */
	public static JSONObject getMsgNotifyObj(Context context){
		// Any exception from reading or parsing is swallowed and null returned, so callers must
		// handle a null object.
		JSONObject ret = null;
		try {
			String msg = SharedPreferenceHandler.getMsgNotify(context);
			ret = new JSONObject(msg);
		} catch (Exception e) {
		}
		return ret;
	}
	public static int getMsgNotifyType(Context context,String type){
		int ret = 0;
		if(type == null || type.length()==0){
			return ret;
		}
		JSONObject obj = getMsgNotifyObj(context);
		if(obj!=null && obj.has(type)){
			ret = obj.optInt(type);
		}
		return ret;
	}
	/**
	 * Clearing stores 0 rather than removing the key, and setting also writes notifyCount 1; e.g.
	 * saved {"7":1} with type "5" and clear false becomes {"7":1,"5":1,"notifyCount":1}.
	 */
	public static void updateMsgNotify(Context context,String type,boolean clear){
		JSONObject obj = getMsgNotifyObj(context);
		if(obj==null){
			obj = new JSONObject();
		}
		try {
			obj.put(type, clear?0:1);
			if(!clear)
				obj.put("notifyCount", 1);//新消息通知语句
			SharedPreferenceHandler.saveMsgNotify(context, obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
