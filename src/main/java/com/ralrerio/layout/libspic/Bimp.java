/*
 * Static, process-wide storage for the pictures being picked, together with a helper that decodes
 * a picture file into a downscaled, upright Bitmap. Other screens share the lists through the
 * static fields, for example PhotoAlbumActivity appends selected paths to drr. revitionImageSize
 * reads the bounds first, chooses a power-of-two sample size, decodes, and for camera photos
 * rotates according to EXIF.
 */
package com.ralrerio.layout.libspic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片的静态存放处<br/>
 * drr: 选中图片的本地路径; bmp: 已解码的缩略图; max: drr中下一个待解码的位置;
 * imgMaxSize: 最多可选张数(默认9)
 */
public class Bimp {

	/** 解码后图片的最长边上限(像素) */
	private static final int MAX_SIDE = 1000;

	public static int max = 0;

	/**
	 * The picker subtracts the number of pictures already held from this limit to get how many
	 * more may be chosen.
	 */
	public static int imgMaxSize = 9;

	/** 图片路径 */
	public static List<String> drr = new ArrayList<String>();

	/** 已解码的图片 */
	public static ArrayList<Bitmap> bmp = new ArrayList<Bitmap>();

	public static ArrayList<String> base64Arr = new ArrayList<String>();

	/**
	 * 按比例缩小解码图片, 最长边不超过1000像素<br/>
	 * 相机拍的照片按其EXIF方向转正
	 */
	public static Bitmap revitionImageSize(String path, boolean isCameraPhoto) throws IOException {
		// The first pass sets inJustDecodeBounds, so it only fills outWidth and outHeight and
		// allocates no pixels.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		int i = 0;
		// This finds the smallest power of two that brings both sides to at most 1000. For
		// example, 4000x3000 needs i = 2, so inSampleSize is 4 and the result is about 1000x750.
		while ((options.outWidth >> i) > MAX_SIDE || (options.outHeight >> i) > MAX_SIDE) {
			i += 1;
		}
		in = new BufferedInputStream(new FileInputStream(path));
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// A failed decode is raised as an IOException rather than returning null to callers.
		if (bitmap == null) {
			throw new IOException("decode failed: " + path);
		}

		if (isCameraPhoto) {
			int degree = readPictureDegree(path);
			if (degree != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
				// createBitmap can return the same object, so the source is recycled only when a
				// new bitmap was actually made.
				if (rotated != bitmap) {
					bitmap.recycle();
				}
				bitmap = rotated;
			}
		}
		return bitmap;
	}

	/** 读取照片EXIF中的旋转角度 */
	private static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped. Flips, transposes and missing tags all
			// yield 0, so the bitmap is left as decoded.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable EXIF block is treated as no rotation instead of failing the whole
			// decode.
			return 0;
		}
	}
}
