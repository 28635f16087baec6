/*
 * At startup, hands the application context to the task, data, database and emoji modules and sets
 * up the image loader. It also keeps a list of open activities so that pages can be finished in
 * bulk or by class name. The public flags are shared state read and written by other pages.
 */
package com.ralrerio.android;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;

import com.ralrerio.db.DBManager;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.Task;

/**
 * 应用类：初始化各模块的全局上下文，记录打开的页面
 */
public class LLSHApplication extends Application {
	/** 本次启动是否还未加载过首页配置 */
	public boolean isHomePreferencesFirst = true;
	/** 应用是否在前台 */
	public boolean isActive = true;
	/** 选图时是否已有网络图片，mixturePicSize 为其数量 */
	public boolean isMixturePic = false;
	/**
	 * Counts the network images when isMixturePic is true.
	 */
	public int mixturePicSize = 0;

	/**
	 * Activities register and unregister themselves; the list keeps insertion order and does not
	 * check for duplicates.
	 */
	private List<Activity> mActivityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity is created, so each module has a context on first use.
		Task.setApplicationContext(this);
		DataLoader.setApplicationContext(this);
		DBManager.setApplicationContext(this);
		EmojiUtils.setContext(this);
		ImageLoaderConfigs.initImageLoader(this);
	}

	public void addActivity(Activity activity) {
		mActivityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	/** 关闭并移除该类名的所有页面 */
	public void removeActivityByName(String className) {
		// The loop walks a copy because matching entries are removed from the list during it.
		for (Activity activity : new ArrayList<Activity>(mActivityList)) {
			if (activity.getClass().getName().equals(className)) {
				activity.finish();
				mActivityList.remove(activity);
			}
		}
	}

	/** 关闭所有页面 */
	public void finishActivityList() {
		// Also walks a copy, so the list can change while pages are finished; it is emptied
		// afterwards.
		for (Activity activity : new ArrayList<Activity>(mActivityList)) {
			activity.finish();
		}
		mActivityList.clear();
	}
}
