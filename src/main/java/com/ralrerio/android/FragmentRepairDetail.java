/*
 * Shows one repair record, passed as JSON under the intent extra "itemData": a category label with
 * a coloured background, up to nine images, the content text and the formatted creation time.
 * onCreate inflates the layout and parses the JSON before initView fills the views.
 * setLayoutParams sizes each image from dimensions read out of its URL. If parsing fails, the
 * record stays null and the views are left unfilled.
 */
package com.ralrerio.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerio.layout.emoji.EmojiTextView;
import com.ralrerio.model.Configs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRepairDetail extends FragmentBase {
	/**
	 * Stays null when the intent JSON fails to parse; initView then does nothing.
	 */
	JSONObject mRepairObj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_repair_detail, null);

		try {
			mRepairObj = new JSONObject(mActivity.getIntent().getStringExtra("itemData"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Must run after inflation and parsing, since it reads both mMainLayout and mRepairObj.
		initView();
	}

	public void initView() {
		if (mRepairObj != null) {
			TextView repairType = (TextView) mMainLayout.findViewById(R.id.repair_type);

			String type = mRepairObj.optString("category");

			String picUrl = mRepairObj.optString("picUrl");
			// An empty picUrl splits into one empty string, which the length check below skips.
			String[] picUrls = picUrl.split(",");

			if (type.equals("1")) {// 公共报修
				repairType.setText(getString(R.string.public_repair));
				repairType.setBackgroundResource(R.drawable.bg_green);
			} else if (type.equals("2")) {// 家庭报修
				repairType.setText(getString(R.string.family_repair));
				repairType.setBackgroundResource(R.drawable.bg_orange);
			} else if (type.equals("3")) {
				repairType.setText(getString(R.string.repair_feedback));
				repairType.setBackgroundResource(R.drawable.bg_feedback);
			}

			LinearLayout imageListLayout = (LinearLayout) mMainLayout.findViewById(R.id.image_list);

			for (int i = 0; i < picUrls.length; i++) {
				// Image i goes into child i of image_list, so only the first nine URLs are shown.
				if (i < 9 && picUrls[i].length() > 0) {
					ImageView imageView = (ImageView) imageListLayout.getChildAt(i);

					// image size is encoded in the url as "..._<width>x<height>.<ext>"
					int width = Integer.parseInt(picUrls[i]
							.substring(picUrls[i].lastIndexOf("_") + 1, picUrls[i].lastIndexOf("x")));
					// For "a_640x480.jpg", width is 640 (between the last "_" and last "x") and
					// height is 480 (between that "x" and the last ".").
					int hight = Integer.parseInt(picUrls[i]
							.substring(picUrls[i].lastIndexOf("x") + 1, picUrls[i].lastIndexOf(".")));
					setLayoutParams(width, hight, imageView);

					imageView.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(picUrls[i], imageView,
							ImageLoaderConfigs.displayImageOptions);
				}
			}

			((EmojiTextView) mMainLayout.findViewById(R.id.description)).setEmojiText(mRepairObj.optString("content"));
			TextView detailDate = ((TextView) mMainLayout.findViewById(R.id.detail_date));
			detailDate.setText(Utils.getStandardTime(mRepairObj.optString("createTime"), Configs.DateFormatYMD));
		}
	}

	public void setLayoutParams(int width, int hight, ImageView imageView) {
		// Available width is the screen width minus 10dp.
		int lineWidth = getResources().getDisplayMetrics().widthPixels - Utils.dipToPixels(mActivity, 10);

		LinearLayout.LayoutParams para;
		if (width <= lineWidth) {
			para = new LinearLayout.LayoutParams(width, hight);
		} else {
			// Keeps the aspect ratio: 1440x1080 with lineWidth 1070 gives 1080*1070/1440 = 802
			// after integer division.
			int bmpH = (hight * lineWidth / width);

			para = new LinearLayout.LayoutParams(lineWidth, bmpH);
		}
		para.topMargin = Utils.dipToPixels(mActivity, 10);
		imageView.setVisibility(View.VISIBLE);
		imageView.setLayoutParams(para);
	}
}
