/*
 * Sets up the universal image loader singleton and keeps three shared display option sets in
 * static fields. initImageLoader must run before any image is displayed, and it also builds the
 * options, so the fields are null until it has run. loadImgProgress displays an image with the
 * given options and shows or hides a RoundProgressBar from the loader's callbacks.
 */
package com.ralrerio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ralrerio.handler.CacheHandler;
import com.ralrerio.layout.RoundProgressBar;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class ImageLoaderConfigs {
	public static DisplayImageOptions displayImageOptions, displayImageOptionsLoading, displayImageOptionsBg;

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY);
		// Keeps only one decoded size per image URI in the memory cache.
		config.denyCacheImageMultipleSizesInMemory();
		// Disk cache files have no size limit and go in CacheHandler's image directory, named by
		// the MD5 of the URI.
		config.discCache(new UnlimitedDiscCache(CacheHandler.getImageCacheDir(context)));
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// The newest requests run first, so images for rows just scrolled into view load before
		// older ones.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();
		ImageLoader.getInstance().init(config.build());
		initDisplayImageOptions();
	}

	public static void initDisplayImageOptions() {
		// This plain set shows no placeholder while loading, on failure or for an empty URI.
		displayImageOptions = new DisplayImageOptions.Builder()

		.cacheInMemory(true).cacheOnDisc(true).build();

		// Shows masklayer while loading and help_add_picture2 when loading fails or the URI is
		// empty.
		displayImageOptionsBg = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.masklayer)
				.showImageOnFail(R.drawable.help_add_picture2)
				.showImageForEmptyUri(R.drawable.help_add_picture2)
				.cacheInMemory(true).cacheOnDisc(true).build();

		// Same as the background set, but with no placeholder while loading.
		displayImageOptionsLoading = new DisplayImageOptions.Builder()

		.showImageOnFail(R.drawable.help_add_picture2)
				.showImageForEmptyUri(R.drawable.help_add_picture2)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	public static void loadImgProgress(String url, ImageView img,
			DisplayImageOptions displayImageOptions,
			RoundProgressBar roundProgressBar) {
		final RoundProgressBar progressBar = roundProgressBar;

		// The bar is shown when loading starts and hidden on failure, on completion or when
		// loading is cancelled.
		ImageLoader.getInstance().displayImage(url, img, displayImageOptions,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						progressBar.setVisibility(View.GONE);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
						// The maximum is reset to the reported total on each update. For example,
						// 2048 of 4096 keeps the bar visible at half, and it is hidden once
						// current reaches total.
						if (progressBar != null) {
							if (current >= total) {
								progressBar.setVisibility(View.GONE);
							} else {
								progressBar.setVisibility(View.VISIBLE);
							}
							progressBar.setMax(total);
							progressBar.setProgress(current);
						}
					}
				});
	}
}
