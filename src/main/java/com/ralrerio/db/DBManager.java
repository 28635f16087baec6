/*
 * Keeps the app's local SQLite cache of per-customer config strings and of two feed tables,
 * newsfeed and mypublish, behind one shared instance. setApplicationContext must run before the
 * first getInstance, whose constructor builds a DBOpenHelper and opens the writable database into
 * the static db field that the data methods use. Writes run inside transactions and report failure
 * as false. Reads return up to 20 rows ordered by createTime, newest first, and turn each row into
 * a JSONObject of strings through getContentObj. closeSQLiteDatabase closes db and drops the
 * instance, so the next getInstance reopens it.
 */
package com.ralrerio.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrerio.model.DataLoader;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "Assert", "DefaultLocale" })
public class DBManager {
	// Set only through setApplicationContext; read by the constructor and by the config methods to
	// look up the current customer id.
	private static Context context;
	private static DBManager mDBManager;
	// Shared by every instance; null until the first constructor runs, and null again after
	// closeSQLiteDatabase.
	private static SQLiteDatabase db;
	// Replaced with a new helper each time the constructor runs; getDatabaseInstance needs it to
	// be set.
	public static DBOpenHelper mOpenHelper;
	private int version = 1;
	// Used as the createTime upper bound when a read gets tsp 0, so the first page starts at the
	// newest rows.
	private static final long mMaxValue = 99999999999999999l;

	public final static String ConfigCustomerProperties = "CustomerProperties";
	public final static String ConfigHomePreferences = "HomePreferences";

	/**
	 * 获取DBManager
	 */
	public DBManager() {
		// Reads the static context, so setApplicationContext has to be called before the first
		// construction.
		mOpenHelper = new DBOpenHelper(context, version);
		getDatabaseInstance();
	}

	public static void setApplicationContext(Context appContext) {
		context = appContext;
	}

	// Returns the cached instance, building it and opening the database on the first call or after
	// releaseDBManager.
	public static DBManager getInstance() {
		if (mDBManager == null) {
			mDBManager = new DBManager();
		}
		return mDBManager;
	}

	// Opens the database only while db is null, so repeated calls reuse one connection until
	// closeSQLiteDatabase clears it.
	public static SQLiteDatabase getDatabaseInstance() {
		if (db == null) {
			db = mOpenHelper.getWritableDatabase();
		}
		return db;
	}

	// 释放DBManager
	public void releaseDBManager() {
		if (mDBManager != null) {
			mDBManager = null;
		}
	}

	/**
	 * 关闭数据库
	 */
	public void closeSQLiteDatabase() {
		// Clearing db after closing lets getDatabaseInstance open a fresh connection later instead
		// of returning a closed one.
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
		// 释放DBManager
		releaseDBManager();
	}
	
	// Reads every column of the cursor's current row as a string keyed by column name, so numbers
	// come back as text; for example, a commentCount of 3 becomes "3". The caller must already
	// have placed the cursor on a row. Returns null only when the cursor has no columns. A SQL
	// NULL gives a null string, and JSONObject.put with a null value stores no key, so that column
	// is left out.
	public JSONObject getContentObj(Cursor cursor) {
	    JSONObject contentObj = null;
	    String[] columnNmaes = cursor.getColumnNames();
		if(columnNmaes == null || columnNmaes.length == 0) {
		} else {
			contentObj = new JSONObject();
			for(int i=0; i<columnNmaes.length; i++) {
				try{
					contentObj.put(columnNmaes[i], cursor.getString(i));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return contentObj;
    }

	/**
	 * Customer's applications Configuration
	 */
	public boolean saveConfig(String type, String content) {
		assert type.length() > 0;
		db.beginTransaction();
		try {
			// REPLACE on the (customerId, type) primary key overwrites earlier content for the
			// same customer and type; saving HomePreferences twice keeps only the second content.
			db.execSQL("replace into config (customerId, type, content) values (?, ?, ?)", new Object[] {
				DataLoader.getInstance().getCustomerId(context), type, content
			});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Returning here skips setTransactionSuccessful, so the endTransaction in the finally
			// block rolls the write back.
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	// Returns the content stored for the current customer and this type, or null if none was
	// saved. The primary key allows at most one matching row, so the loop keeps at most one value.
	public String readConfig(String type) {
		assert type.length() > 0;
		String configContentStr = null;
		String sql = "select * from config where customerId = ? and type = ?";
		Cursor cursor = db.rawQuery(sql, new String[] {
			String.valueOf(DataLoader.getInstance().getCustomerId(context)), String.valueOf(type)
		});
		if (cursor != null) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				configContentStr = cursor.getString(2); // 第3列为content
			}
			cursor.close();
		}
		return configContentStr;
	}

	/**
	 * NewsFeeds
	 */
	private void insertItem(JSONObject jobj) {
		// Items without a newsfeedId are skipped. That id is the table's primary key, and REPLACE
		// uses it to overwrite an earlier copy of the same feed.
		if(jobj != null && jobj.has("newsfeedId")) {
			// Flags are bound as 1 or 0. Counts read with optInt become 0 when missing or not
			// numeric.
			db.execSQL("replace into newsfeed (newsfeedId, publishUserId, publishNickName, objId, avator, content, picUrl, category, categoryColor, commId, commentCount, thumbupCount, createTime, updateTime, isDelete, isThumbup, objVal1, objVal2, objVal3, objVal4, objVal5, objVal6, objVal7, objVal8) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
				jobj.optString("newsfeedId"), jobj.optString("publishUserId"), jobj.optString("publishNickName"), jobj.optString("objId"), jobj.optString("avator"), jobj.optString("content"), jobj.optString("picUrl"), jobj.optString("category"), jobj.optString("categoryColor"), jobj.optString("commId"), jobj.optInt("commentCount"), jobj.optInt("thumbupCount"), jobj.optString("createTime"), jobj.optString("updateTime"), flag(jobj, "isDelete"), flag(jobj, "isThumbup"), jobj.optString("objVal1"), jobj.optString("objVal2"), jobj.optString("objVal3"), jobj.optInt("objVal4"), flag(jobj, "objVal5"), jobj.optString("objVal6"), jobj.optInt("objVal7"), flag(jobj, "objVal8")
			});
		}
	}
	
	// A flag as the server sends it (true), as the DB reads it back ("1") or as the screens set it
	// in place (1); optBoolean alone takes only the first.
	private static boolean flag(JSONObject jobj, String key) {
		String v = jobj.optString(key);
		// For example, "TRUE" and "1" give true, while "0", "false" or a missing key (optString
		// gives "") give false.
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}

	// Accepts a JSONArray of items or a single JSONObject; any other type commits an empty
	// transaction and still returns true. Null array entries are passed on, and insertItem ignores
	// them. If any insert throws, the whole batch is rolled back and false is returned.
	public boolean saveNewsfeeds(Object obj) {
		assert (obj != null);
		db.beginTransaction();
		try {
			if (obj instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) obj).length(); ++i) {
					insertItem(((JSONArray) obj).optJSONObject(i));
				}
			} else if (obj instanceof JSONObject) {
				insertItem((JSONObject) obj);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	// Pages the current community's feed. With tsp 0 it returns the newest 20 rows; passing the
	// smallest createTime of the previous page returns the next older 20. For example, tsp 1500
	// returns rows with createTime below 1500. SQLite stores numeric text written into the integer
	// createTime column as an integer, so the comparison is numeric. Errors are printed, and the
	// array returned is then empty or partial.
	public JSONArray readNewsfeeds(long tsp) {
		JSONArray newsfeedsJArr = new JSONArray();
		String commId = String.valueOf(DataLoader.getInstance().getPropertyKey("commId"));
		String sql;
		if (tsp == 0) {
			sql = String.format("select * from newsfeed where commId = ? and createTime < %d order by createTime desc limit 0,20", mMaxValue);
		} else {
			sql = String.format("select * from newsfeed where commId = ? and createTime < %d order by createTime desc limit 0,20", tsp);
		}
		try {
			Cursor cursor = db.rawQuery(sql, new String[] { commId });
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					newsfeedsJArr.put(getContentObj(cursor));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newsfeedsJArr;
	}
	
	// Pages the same way as readNewsfeeds, narrowed to one publisher. String.valueOf turns a null
	// userId into the text "null", which matches only rows holding that text.
	public JSONArray readUserNewsfeeds(String userId, long tsp) {
		JSONArray newsfeedsJArr = new JSONArray();
		String commId = String.valueOf(DataLoader.getInstance().getPropertyKey("commId"));
		String sql;
		if (tsp == 0) {
			sql = String.format("select * from newsfeed where publishUserId = ? and commId = ? and createTime < %d order by createTime desc limit 0,20", mMaxValue);
		} else {
			sql = String.format("select * from newsfeed where publishUserId = ? and commId = ? and createTime < %d order by createTime desc limit 0,20", tsp);
		}
		try {
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(userId), commId });
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					newsfeedsJArr.put(getContentObj(cursor));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newsfeedsJArr;
	}
	
	// Pages the same way as readNewsfeeds, narrowed to one category.
	public JSONArray readLabelNewsfeeds(String category, long tsp) {
		JSONArray newsfeedsJArr = new JSONArray();
		String commId = String.valueOf(DataLoader.getInstance().getPropertyKey("commId"));
		String sql;
		if (tsp == 0) {
			sql = String.format("select * from newsfeed where category = ? and commId = ? and createTime < %d order by createTime desc limit 0,20", mMaxValue);
		} else {
			sql = String.format("select * from newsfeed where category = ? and commId = ? and createTime < %d order by createTime desc limit 0,20", tsp);
		}
		try {
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(category), commId });
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					newsfeedsJArr.put(getContentObj(cursor));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newsfeedsJArr;
	}
	
	// Pages the same way as readNewsfeeds, narrowed to one publisher (customerId is matched
	// against publishUserId) and one category.
	public JSONArray readUserCategotyNewsfeed(String customerId, String category, long tsp) {
		JSONArray newsfeedsJArr = new JSONArray();
		String commId = String.valueOf(DataLoader.getInstance().getPropertyKey("commId"));
		String sql;
		if (tsp == 0) {
			sql = String.format("select * from newsfeed where publishUserId = ? and category = ? and commId = ? and createTime < %d order by createTime desc limit 0,20", mMaxValue);
		} else {
			sql = String.format("select * from newsfeed where publishUserId = ? and category = ? and commId = ? and createTime < %d order by createTime desc limit 0,20", tsp);
		}
		try {
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(customerId), String.valueOf(category), commId });
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					newsfeedsJArr.put(getContentObj(cursor));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newsfeedsJArr;
	}

	/**
	 * My Publish NewsFeeds
	 */
	public boolean saveMypublish(Object obj) {
		// Accepts only a JSONArray; anything else returns false before a transaction starts, so
		// the table is untouched.
		if (!(obj instanceof JSONArray)) {
			return false;
		}
		db.beginTransaction();
		try {
			for (int i = 0; i < ((JSONArray) obj).length(); i++) {
				JSONObject jobj = ((JSONArray) obj).optJSONObject(i);
				if(jobj != null && jobj.has("newsfeedId")) {
					// Writes the same columns as insertItem, but into mypublish and with the flags
					// read by optBoolean. Rows replace earlier ones with the same newsfeedId.
					db.execSQL("replace into mypublish (newsfeedId, publishUserId, publishNickName, objId, avator, content, picUrl, category, categoryColor, commId, commentCount, thumbupCount, createTime, updateTime, isDelete, isThumbup, objVal1, objVal2, objVal3, objVal4, objVal5, objVal6, objVal7, objVal8) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",	new Object[] {
						jobj.optString("newsfeedId"), jobj.optString("publishUserId"), jobj.optString("publishNickName"), jobj.optString("objId"), jobj.optString("avator"), jobj.optString("content"), jobj.optString("picUrl"), jobj.optString("category"), jobj.optString("categoryColor"), jobj.optString("commId"), jobj.optInt("commentCount"), jobj.optInt("thumbupCount"), jobj.optString("createTime"), jobj.optString("updateTime"), jobj.optBoolean("isDelete"), jobj.optBoolean("isThumbup"), jobj.optString("objVal1"), jobj.optString("objVal2"), jobj.optString("objVal3"), jobj.optInt("objVal4"), jobj.optBoolean("objVal5"), jobj.optString("objVal6"), jobj.optInt("objVal7"), jobj.optBoolean("objVal8")
					});
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}
	
	// Marks feeds deleted or restored in both mypublish and newsfeed, matching on newsfeedId. Both
	// tables change in one transaction, so they change together or not at all. A row missing from
	// one table leaves that UPDATE with nothing to change. A null obj, or one that is neither a
	// JSONArray nor a JSONObject, throws inside the try and gives false.
	public boolean updateMypublish(Object obj) {
		db.beginTransaction();
		try {
			if (obj instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) obj).length(); i++) {
					JSONObject jobj = ((JSONArray) obj).optJSONObject(i);
					// Stays 0 when the key is absent or not true. For example,
					// {"newsfeedId":"a","isDelete":true} sets 1 on row a in both tables.
					int isD = 0;
					if(jobj.has("isDelete")){
						if (jobj.optBoolean("isDelete")) {
							isD = 1;
						}
					}
					// The flag is formatted into the SQL through %d, which only ever receives 0 or
					// 1; the text values still go through bind arguments.
					String sql = String.format("update mypublish set isDelete=%d, updateTime = ? where newsfeedId = ?", isD);
					db.execSQL(sql, new Object[] { jobj.optString("createTime"), jobj.optString("newsfeedId") });
					String sqlNew = String.format("update newsfeed set isDelete=%d, updateTime = ? where newsfeedId = ?", isD);
					db.execSQL(sqlNew, new Object[] { jobj.optString("createTime"), jobj.optString("newsfeedId") });
				}
			} else {
				String sql = String.format("update mypublish set isDelete=%d, updateTime = ? where newsfeedId = ?", ((JSONObject)obj).optBoolean("isDelete") ? 1 : 0);
				db.execSQL(sql, new Object[] { ((JSONObject)obj).optString("createTime"), ((JSONObject)obj).optString("newsfeedId") });
				String sqlNew = String.format("update newsfeed set isDelete=%d, updateTime = ? where newsfeedId = ?", ((JSONObject)obj).optBoolean("isDelete") ? 1 : 0);
				db.execSQL(sqlNew, new Object[] { ((JSONObject)obj).optString("createTime"), ((JSONObject)obj).optString("newsfeedId") });
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * My Publish NewFeeds
	 */
	public JSONArray readMypublish(Context context, long tsp, String category) {
		JSONArray newsfeedsJArr = new JSONArray();
		String commId = String.valueOf(DataLoader.getInstance().getPropertyKey("commId"));
		String customerId = String.valueOf(DataLoader.getInstance().getCustomerId(context));
		String sql;
		if (tsp == 0) {
			sql = String.format("select * from mypublish where commId = ? and publishUserId = ? and createTime < %d and category = ? order by createTime desc limit 0,20", mMaxValue);
		} else {
			sql = String.format("select * from mypublish where commId = ? and publishUserId = ? and createTime < %d and category = ? order by createTime desc limit 0,20", tsp);
		}
		try {
			Cursor cursor = db.rawQuery(sql, new String[] { commId, customerId, String.valueOf(category) });
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					newsfeedsJArr.put(getContentObj(cursor));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newsfeedsJArr;
	}

}
