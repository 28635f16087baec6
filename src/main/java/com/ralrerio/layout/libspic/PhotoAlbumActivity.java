/*
 * An album picker activity with two screens inside one activity. onCreate works out how many more
 * pictures may be picked and loads every image from MediaStore, grouped into folders.
 * showBucketList and showImageGrid swap the content view between the folder grid and the picture
 * grid of a single folder. Picks are collected in mSelectedPaths across folder switches. onDone
 * appends them to Bimp.drr, and the Back key returns from a folder to the folder list.
 */
package com.ralrerio.layout.libspic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrerio.android.ImageLoaderConfigs;
import com.ralrerio.android.LLSHApplication;
import com.ralrerio.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 相册选图<br/>
 * 先列出图片文件夹, 再列出所选文件夹的图片供勾选; 完成后把选中的路径追加到 Bimp.drr 并 RESULT_OK 返回。
 * 可选张数 = Bimp.imgMaxSize - 已有张数(混合图片时为 LLSHApplication.mixturePicSize, 否则 Bimp.drr.size())
 */
@SuppressLint("InflateParams")
public class PhotoAlbumActivity extends Activity {

	/** 图片文件夹 */
	private List<ImageBucket> mBucketList = new ArrayList<ImageBucket>();

	/** 当前打开的文件夹, 为null时显示文件夹列表 */
	private ImageBucket mCurrentBucket;

	/** 选中的图片路径(按勾选顺序) */
	private ArrayList<String> mSelectedPaths = new ArrayList<String>();

	/** 本次最多可选张数 */
	private int mCanSelectSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLSHApplication app = (LLSHApplication) getApplication();
		// Example: with imgMaxSize 9 and 3 paths already in Bimp.drr, 6 more may be picked. If the
		// count is already at the limit, the result is 0 or less and every new tick shows the
		// limit toast.
		int present = app.isMixturePic ? app.mixturePicSize : Bimp.drr.size();
		mCanSelectSize = Bimp.imgMaxSize - present;
		loadBuckets();
		showBucketList();
	}

	/**
	 * 从MediaStore读出所有图片, 按文件夹归类
	 */
	private void loadBuckets() {
		// Maps image id to thumbnail file path, so each image can be matched to its thumbnail
		// below.
		HashMap<String, String> thumbnails = new HashMap<String, String>();
		Cursor thumbCursor = getContentResolver().query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA },
				null, null, null);
		if (thumbCursor != null) {
			while (thumbCursor.moveToNext()) {
				thumbnails.put(thumbCursor.getString(0), thumbCursor.getString(1));
			}
			thumbCursor.close();
		}

		// LinkedHashMap keeps folders in order of first appearance. Because images are read newest
		// first, the folder with the most recent picture comes first and each folder's list is
		// newest first.
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(1);
				// Rows without a file path are skipped so no item has a null imagePath.
				if (path == null) {
					continue;
				}
				String bucketId = cursor.getString(2);
				ImageBucket bucket = buckets.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cursor.getString(3);
					bucket.imageList = new ArrayList<ImageItem>();
					buckets.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(0);
				item.imagePath = path;
				// This is null when MediaStore holds no thumbnail for the image. getShowPath then
				// falls back to the full picture.
				item.thumbnailPath = thumbnails.get(item.imageId);
				bucket.imageList.add(item);
				bucket.count++;
			}
			cursor.close();
		}
		mBucketList.clear();
		mBucketList.addAll(buckets.values());
	}

	/** 显示用的图片路径: 有缩略图用缩略图 */
	private static String getShowPath(ImageItem item) {
		// The thumbnail path is also checked on disk, because a MediaStore record can point at a
		// file that no longer exists.
		if (item.thumbnailPath != null && new File(item.thumbnailPath).exists()) {
			return item.thumbnailPath;
		}
		return item.imagePath;
	}

	/**
	 * 文件夹列表
	 */
	private void showBucketList() {
		// Clearing the current folder is what tells onKeyDown that the folder list is showing.
		mCurrentBucket = null;
		setContentView(R.layout.activity_image_bucket);
		findViewById(R.id.bucket_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return mBucketList.size();
			}

			@Override
			public Object getItem(int position) {
				return mBucketList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(PhotoAlbumActivity.this).inflate(
							R.layout.item_image_bucket, null);
				}
				ImageBucket bucket = mBucketList.get(position);
				((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName);
				((TextView) convertView.findViewById(R.id.count)).setText("" + bucket.count);
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				if (bucket.imageList != null && bucket.imageList.size() > 0) {
					ImageLoader.getInstance().displayImage(
							"file://" + getShowPath(bucket.imageList.get(0)), image,
							ImageLoaderConfigs.displayImageOptions);
				} else {
					// A recycled row is cleared so it does not keep another folder's cover.
					image.setImageBitmap(null);
				}
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showImageGrid(mBucketList.get(position));
			}
		});
	}

	/**
	 * 文件夹中的图片, 点击勾选/取消
	 */
	private void showImageGrid(ImageBucket bucket) {
		// Picks stay in mSelectedPaths when switching folders, so a selection can span several
		// folders.
		mCurrentBucket = bucket;
		setContentView(R.layout.activity_image_grid);
		findViewById(R.id.pic_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBucketList();
			}
		});
		findViewById(R.id.bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
		updateDoneText();

		final GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return mCurrentBucket.imageList == null ? 0 : mCurrentBucket.imageList.size();
			}

			@Override
			public Object getItem(int position) {
				return mCurrentBucket.imageList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(PhotoAlbumActivity.this).inflate(
							R.layout.item_image_grid, null);
				}
				ImageItem item = mCurrentBucket.imageList.get(position);
				// isSelected is recomputed from mSelectedPaths on every bind, so recycled cells
				// and folders opened again show the true state.
				item.isSelected = mSelectedPaths.contains(item.imagePath);
				ImageLoader.getInstance().displayImage("file://" + getShowPath(item),
						(ImageView) convertView.findViewById(R.id.image),
						ImageLoaderConfigs.displayImageOptions);
				convertView.findViewById(R.id.isselected).setVisibility(
						item.isSelected ? View.VISIBLE : View.GONE);
				convertView.findViewById(R.id.item_image_grid_text).setVisibility(
						item.isSelected ? View.VISIBLE : View.GONE);
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = mCurrentBucket.imageList.get(position);
				// A second tap on a selected picture deselects it. That path is always allowed,
				// even at the limit.
				if (mSelectedPaths.contains(item.imagePath)) {
					mSelectedPaths.remove(item.imagePath);
					item.isSelected = false;
				} else if (mSelectedPaths.size() >= mCanSelectSize) {
					// The message is formatted with the overall maximum, not the remaining count.
					Toast.makeText(PhotoAlbumActivity.this,
							String.format(getString(R.string.public_posts_pic_9), Bimp.imgMaxSize + ""),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					mSelectedPaths.add(item.imagePath);
					item.isSelected = true;
				}
				// Only the tapped cell is updated, with no full adapter refresh.
				view.findViewById(R.id.isselected).setVisibility(
						item.isSelected ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.item_image_grid_text).setVisibility(
						item.isSelected ? View.VISIBLE : View.GONE);
				updateDoneText();
			}
		});
	}

	private void updateDoneText() {
		((TextView) findViewById(R.id.bt)).setText(getString(R.string.public_posts_pic_done)
				+ "(" + mSelectedPaths.size() + ")");
	}

	/**
	 * 完成: 选中的路径追加到 Bimp.drr; 没选图片时按取消返回
	 */
	private void onDone() {
		// Picks are appended in the order they were ticked. Paths already in Bimp.drr are skipped
		// and not counted.
		int added = 0;
		for (String path : mSelectedPaths) {
			// 同一张图不重复加入
			if (!Bimp.drr.contains(path)) {
				Bimp.drr.add(path);
				added++;
			}
		}
		// RESULT_OK is returned only when at least one new path was added, so callers can reload
		// only when something changed.
		setResult(added > 0 ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 在图片页按返回键回到文件夹列表
		if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentBucket != null) {
			showBucketList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
