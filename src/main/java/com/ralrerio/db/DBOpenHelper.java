/*
 * Creates and versions the SQLite file that DBManager reads and writes: a config table keyed by
 * customer and type, and two feed tables, newsfeed and mypublish, with identical columns keyed by
 * newsfeedId. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the version passed
 * in from DBManager is higher than the stored one. An upgrade drops all three tables and recreates
 * them, so every cached row is lost.
 */
package com.ralrerio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context, int version) {
		// The version given here decides whether onUpgrade runs on the next open.
		super(context, "llsh.sqlite", null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("db-onCreate------");
		String configTable = "CREATE TABLE IF NOT EXISTS config (customerId text, type text, content text, PRIMARY KEY (customerId,type))";
		String newsfeedTable = "CREATE TABLE IF NOT EXISTS newsfeed (newsfeedId text PRIMARY KEY, publishUserId text, publishNickName text, " +
				"objId text, avator text, content text, picUrl text, category text, categoryColor text, commId text, commentCount integer, " +
				"thumbupCount integer, createTime integer, updateTime integer, isDelete boolean, isThumbup boolean, " +
				"objVal1 text, objVal2 text, objVal3 text, objVal4 integer, objVal5 boolean, objVal6 text, objVal7 integer, objVal8 boolean)";
		String myPublishTable = "CREATE TABLE IF NOT EXISTS mypublish (newsfeedId text PRIMARY KEY, publishUserId text, publishNickName text, " +
				"objId text, avator text, content text, picUrl text, category text, categoryColor text, commId text, commentCount integer, " +
				"thumbupCount integer, createTime integer, updateTime integer, isDelete boolean, isThumbup boolean, " +
				"objVal1 text, objVal2 text, objVal3 text, objVal4 integer, objVal5 boolean, objVal6 text, objVal7 integer, objVal8 boolean)";
		// The three statements share one try, so if one fails the later ones are skipped and the
		// error is only printed.
		try{
			db.execSQL(configTable);
			db.execSQL(newsfeedTable);
			db.execSQL(myPublishTable);
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("db-createtable_Exception-"+e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("db-onUpgrade-- oldVersion-- = "+oldVersion+"--newVersion--"+newVersion);
		try{
			db.execSQL("DROP TABLE IF EXISTS config");
			db.execSQL("DROP TABLE IF EXISTS newsfeed");
			db.execSQL("DROP TABLE IF EXISTS mypublish");
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reuses onCreate after the drops; its IF NOT EXISTS clauses leave in place any table that
		// a failed drop kept.
		onCreate(db);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		System.out.println("onOpen_db---"+db.getPath());
	}
	
	@Override
	public synchronized void close() {
		super.close();
		System.out.println("close_db---");
	}
	
}
