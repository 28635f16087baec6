/*
 * Supplies two cache locations: an images folder under the internal cache, and a new camera file
 * path on each call.
 */
package com.ralrerio.handler;

import java.io.File;

import android.content.Context;

/**
 * 缓存目录：图片缓存和拍照文件
 */
public class CacheHandler {

	/** 图片磁盘缓存目录 */
	public static File getImageCacheDir(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		return dir;
	}

	/** 相机拍照保存的文件, 每次一个新文件(一次发布可拍多张) */
	public static File getCameraImgPath(Context context) {
		// Falls back to the internal cache when getExternalCacheDir returns null, such as when
		// external storage is unavailable.
		File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		dir.mkdirs();
		// Each call gets a new millisecond timestamp in its name, so several shots in one post
		// each get their own file.
		return new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
	}
}
