/*
 * Shows a swipeable sequence of guide images taken from a typed-array resource. Tapping the last
 * image sends the user to LoginActivity or MainActivity, depending on whether stored user info
 * exists. The typed array is obtained in onCreate and read by both the pager adapter and the click
 * listener, then recycled in onDestroy. Releasing the back key ends the whole process rather than
 * just closing the screen.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerio.handler.SharedPreferenceHandler;
import com.util.Utils;

@SuppressLint({ "Recycle", "InflateParams" })
public class GuideActivity extends Activity {

	private ViewPager mViewPager;
	// Shared by the adapter and every OnItemClick; it is recycled in onDestroy, so nothing may
	// read it after that.
	private TypedArray mGuideArr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		mGuideArr = getResources().obtainTypedArray(R.array.guide_img);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		
		mViewPager.setPageMargin(Utils.dipToPixels(this, 5.0F));
		mViewPager.setAdapter(new SamplePagerAdapter());
		mViewPager.setCurrentItem(0);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDispathed = true;
		// Only the key release acts; the back ACTION_DOWN still goes to super, and on release
		// System.exit(0) kills the process after finish().
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			finish();
			System.exit(0);
		} else {
			isDispathed = super.dispatchKeyEvent(event);
		}
		return isDispathed;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGuideArr.recycle();
	}
	
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// A null or empty array gives zero pages, so the pager stays blank rather than
			// failing.
			if (mGuideArr == null || mGuideArr.length() <= 0) {
				return 0;
			}
			return mGuideArr.length();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_cell, null);

			ImageView imageview = (ImageView) view.findViewById(R.id.imageview);
			// Page position maps one-to-one onto the array index.
			imageview.setBackgroundDrawable(mGuideArr.getDrawable(position));

			container.addView(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			view.setOnClickListener(new OnItemClick(position));
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(((View)object));
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	class OnItemClick implements View.OnClickListener {
		int item;

		public OnItemClick(int item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			// With four images only item 3 navigates; taps on pages 0 to 2 do nothing.
			if (item == mGuideArr.length() - 1) {
				String result = null;
				try {
					result = SharedPreferenceHandler.getUserInfo(GuideActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = null;
				// A throw from getUserInfo leaves result null, so read failures also lead to
				// LoginActivity.
				if (result == null || result.length() == 0) {
					intent = new Intent(GuideActivity.this, LoginActivity.class);
				} else {
					intent = new Intent(GuideActivity.this, MainActivity.class);
				}
				startActivity(intent);
				finish();
				try {
					// Runs after startActivity and finish(); a failure here is only logged, so
					// navigation has already happened.
					SharedPreferenceHandler.saveGuideMsg(GuideActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
