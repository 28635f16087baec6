/*
 * Shows images full-screen in a popup ViewPager, taking them from the first non-empty source among
 * mNewfeedPicArr (URLs), mMixtureObj (URLs or bitmap lists) and the shared Bimp.bmp list. The page
 * guide and the adapter both apply that same order, so their page counts agree. When a non-empty
 * mMap is set, a toggle button flips the flag stored for the current page, and the map is posted
 * through EventManager as message 1 when the popup closes. Setters must run before
 * showPhotoViewer, which builds the layout on each call; tapping an image dismisses the popup.
 */
package com.ralrerio.layout.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.ralrerio.android.ImageLoaderConfigs;
import com.ralrerio.android.R;
import com.ralrerio.layout.RoundProgressBar;
import com.ralrerio.layout.libspic.Bimp;
import com.ralrerio.model.EventManager;
import com.util.PageGuide;
import com.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 照片查看 <br/>
 */
@SuppressLint("InflateParams")
public class PhotoViewer {
	/**
	 * Each entry is either a String image URL or an ArrayList of Bitmaps, of which only the first
	 * is shown.
	 */
	private ArrayList<Object> mMixtureObj;
	/**
	 * Maps page index to selected flag; the toggle button flips entries and the whole map is sent
	 * out on dismiss.
	 */
	private HashMap<Integer, Boolean> mMap = null;
	private String[] mNewfeedPicArr;// 查看新鲜事图片
	private PopupWindow mPopupWindow;
	private FrameLayout mPopupLayout;
	private PageGuide mPageGuide;
	private ViewPager mViewPager;
	private Context context;
	/**
	 * Starts as the page to open on, then follows the visible page so the toggle acts on the page
	 * on screen.
	 */
	private int pageTag;// 是当前查看照片的页卡

	/**
	 * pageTag should be a valid index into whichever source ends up shown, since it picks the
	 * first page and guide dot.
	 */
	public PhotoViewer(Context context, ArrayList<Object> objs, int pageTag) {
		this.context = context;
		this.pageTag = pageTag;
		this.mMixtureObj = objs;
	}

	/**
	 * 传入反选备份map<br/>
	 * @param map
	 *            void
	 */
	public void setInvertSelectionMap(HashMap<Integer, Boolean> map) {
		this.mMap = map;
	}

	/**
	 * 设查看新鲜事图片 <br/>
	 * @param mNewfeedPicArr
	 * 		  void
	 */
	public void setNewfeedPicArr(String[] mNewfeedPicArr) {
		this.mNewfeedPicArr = mNewfeedPicArr;
	}

	/**
	 * 初始化布局 <br/>
	 */
	private void initViewContainer(Context context) {
		mPopupLayout = (FrameLayout) LayoutInflater.from(context).inflate(
				R.layout.popupwin_photoviewer, null);
		mPageGuide = (PageGuide) mPopupLayout.findViewById(R.id.photoview_pageguide);
		mPageGuide.setRes(R.drawable.pageguid_p, R.drawable.pageguid_white);		
		// Same source priority as SamplePagerAdapter.getCount, so the dots match the pages; with
		// no source at all, setParams is never called.
		if (mNewfeedPicArr != null && mNewfeedPicArr.length > 0) {
			mPageGuide
					.setParams(mNewfeedPicArr.length, Utils.dipToPixels(context, 8.0F),
							Utils.dipToPixels(context, 8.0F));
		} else if (mMixtureObj != null && mMixtureObj.size() > 0) {
			mPageGuide
			.setParams(mMixtureObj.size(), Utils.dipToPixels(context, 8.0F),
					Utils.dipToPixels(context, 8.0F));
		} else if (Bimp.bmp != null && Bimp.bmp.size() > 0) {
			mPageGuide
					.setParams(Bimp.bmp.size(), Utils.dipToPixels(context, 8.0F),
							Utils.dipToPixels(context, 8.0F));
		}
		mPageGuide.setSelect(pageTag);
		
		mViewPager = (ViewPager) mPopupLayout.findViewById(R.id.photoview_viewpager);
		mViewPager.setPageMargin(Utils.dipToPixels(context, 5.0F));
		SamplePagerAdapter adapter = new SamplePagerAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(pageTag);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mPageGuide.setSelect(position);
				// Keeps pageTag in step so the click handler and the dismiss message see the
				// visible page.
				pageTag = position;

				if (mMap != null && mMap.size() > 0) {
					// The Boolean is unboxed directly, so the map needs an entry for every page
					// index.
					if (mMap.get(pageTag)) {
						mPopupLayout.findViewById(R.id.photoview_colorview)
								.setBackgroundResource(R.drawable.btn_choose2);
					} else {
						mPopupLayout.findViewById(R.id.photoview_colorview)
								.setBackgroundResource(R.drawable.btn_choose);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// An absent or empty map hides the toggle; otherwise its background shows the starting
		// page's flag.
		if (mMap != null && mMap.size() > 0) {
			mPopupLayout.findViewById(R.id.photoview_colorview).setVisibility(View.VISIBLE);
			mPopupLayout.findViewById(R.id.photoview_colorview)
					.setBackgroundResource(mMap.get(pageTag) ? R.drawable.btn_choose2 : R.drawable.btn_choose);
		} else {
			mPopupLayout.findViewById(R.id.photoview_colorview).setVisibility(View.GONE);
		}

		mPopupLayout.findViewById(R.id.photoview_colorview).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips the flag for the visible page and swaps the background to match,
						// btn_choose2 for true and btn_choose for false.
						if (mMap != null && mMap.size() > 0) {
							if (mMap.get(pageTag)) {
								mMap.put(pageTag, false);
								mPopupLayout.findViewById(R.id.photoview_colorview)
										.setBackgroundResource(R.drawable.btn_choose);
							} else {
								mMap.put(pageTag, true);
								mPopupLayout.findViewById(R.id.photoview_colorview)
										.setBackgroundResource(R.drawable.btn_choose2);
							}
						}
					}
				});
	}

	/**
	 * 显示弹出窗口 <br/>
	 */
	public void showPhotoViewer(View v) {
		// Builds a fresh layout and adapter on every call, reading the source fields as they are
		// at that moment.
		initViewContainer(context);
		mPopupWindow = new PopupWindow(mPopupLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Being focusable with a background drawable lets the popup take key input and close on
		// back or an outside touch; the background is opaque black behind the images.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(R.style.FadeShowAnimation);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0xff, 0x00, 0x00, 0x00)));
		mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		mPopupWindow.update();
		// The map is sent only when the popup closes, whether from an image tap or otherwise, so
		// listeners get the final selection.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mMap != null && mMap.size() > 0) {
					EventManager.getInstance().sendMessage(1, mMap);
				}
			}
		});
	}

	/**
	 * 隐藏弹出窗口 <br/>
	 */
	private void dismiss() {
		// Guards against dismissing a popup that was never shown or is already closed.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Source order must stay the same as in initViewContainer's page guide setup.
			if (mNewfeedPicArr != null && mNewfeedPicArr.length > 0) {
				return mNewfeedPicArr.length;
			} else if (mMixtureObj != null && mMixtureObj.size() > 0) {
				return mMixtureObj.size();
			} else if (Bimp.bmp != null && Bimp.bmp.size() > 0) {
				return Bimp.bmp.size();
			}
			return 0;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// A new cell is inflated per page; position indexes the same source that getCount
			// picked.
			FrameLayout layout = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(
					R.layout.photoview_cell, null);
			PhotoView photoView = (PhotoView) layout.findViewById(R.id.photoview);

			if (mNewfeedPicArr != null && mNewfeedPicArr.length > 0) {
				ImageLoaderConfigs.loadImgProgress(
						mNewfeedPicArr[position],
						photoView,
						ImageLoaderConfigs.displayImageOptionsBg,
						(RoundProgressBar) layout.findViewById(R.id.roundprogressbar));
			} else if (mMixtureObj != null && mMixtureObj.size() > 0) {
				// A list entry shows only its first Bitmap; an entry of any other type leaves the
				// page blank.
				if(mMixtureObj.get(position) instanceof ArrayList){
					photoView.setImageBitmap(((ArrayList<Bitmap>)mMixtureObj.get(position)).get(0));
				}else if(mMixtureObj.get(position) instanceof String){
					ImageLoaderConfigs.loadImgProgress(
							(String) mMixtureObj.get(position),
							photoView,
							ImageLoaderConfigs.displayImageOptionsBg,
							(RoundProgressBar) layout.findViewById(R.id.roundprogressbar));
				}
			}  else if (Bimp.bmp != null && Bimp.bmp.size() > 0) {
				photoView.setImageBitmap(Bimp.bmp.get(position));
			}
			
			container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					// 弹出窗口隐藏
					dismiss();
				}
			});
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the layout returned by instantiateItem, which also serves as the key object,
			// hence the identity test in isViewFromObject.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
