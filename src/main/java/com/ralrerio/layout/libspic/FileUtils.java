/*
 * Manages a folder on external storage that caches picked pictures. saveBitmap writes a bitmap
 * there as a JPEG, and deleteDir clears the folder and removes it.
 */
package com.ralrerio.layout.libspic;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 选图时的图片缓存文件夹<br/>
 */
public class FileUtils {

	/** 缓存文件夹 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/llsh/formats/";

	/**
	 * 把图片存成 name.JPEG 到缓存文件夹
	 */
	public static void saveBitmap(Bitmap bm, String picName) {
		// A null bitmap is ignored and no file is created.
		if (bm == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			File dir = new File(SDPATH);
			if (!dir.exists()) {
				// The parent folders are created on first use.
				dir.mkdirs();
			}
			File f = new File(SDPATH, picName + ".JPEG");
			if (f.exists()) {
				// Any existing file with the same name is replaced.
				f.delete();
			}
			out = new FileOutputStream(f);
			// JPEG at quality 90. IO errors are only printed, so callers cannot tell whether the
			// save succeeded.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 删除缓存文件夹及其中的图片
	 */
	public static void deleteDir() {
		File dir = new File(SDPATH);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Only plain files are deleted, so if subfolders remain, the final delete fails
				// and the folder stays.
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
