/*
 * Shows a pull-to-refresh list whose header is a scrolling banner gallery and whose rows each hold
 * three service icons. A refresh sends the housekeeping-preferences task for the current commId
 * through DataLoader. taskFinished stores the returned "banners" and "icons" arrays in mBannerArr
 * and mDataArr and notifies both adapters, which read those fields on every getView and getCount.
 * A Handler registered with EventManager redraws the grid on message 17. On message 3 it sets
 * mIsNeedReLoad and reloads at once if this fragment is current; otherwise onResume performs the
 * deferred reload.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.layout.ListViewCell;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.util.AutoGallery;
import com.util.ContentAdapter;
import com.util.PageGuide;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 生活管家
 */
@SuppressLint({ "InflateParams", "HandlerLeak" })
public class FragmentSteward extends FragmentBase
{
	/** 业务信息列表View */
	private PullToRefreshListView mListView;
	/** 头部View */
	private RelativeLayout mHeaderView;
	/** banner控件 */
	private AutoGallery mAutoGallery;
	/** 界面落点控件 */
	private PageGuide mPageGuide;
	/** 业务服务适配器 */
	private ContentAdapter mServiceAdapter;
	/** 栏次 */
	private int mRows = 3;
	/** 业务服务消息JsonArray */
	private JSONArray mDataArr;
	/** banner消息JsonArray */
	private JSONArray mBannerArr;
	/** 消息处理类 */
	private Handler mHandler;
	/** 是否需要重新加载标示 */
	private boolean mIsNeedReLoad = false;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must exist before initView, which looks up every child view inside
		// mMainLayout.
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity,
				R.layout.fragment_steward, null);
		mMainLayout.setBackgroundColor(Color.WHITE);
		initView();
		EventManager.getInstance().setHandlerListenner(mHandler =new Handler(){
			
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						case 17:
							if(mServiceAdapter!=null){
								mServiceAdapter.notifyDataSetChanged();
							}
							break;
						// The flag is set before the check, so a reload skipped here because
						// another fragment is showing still runs on the next onResume; a failed
						// cast is ignored.
						case 3 :
							// 切换小区后需要重新加载
							mIsNeedReLoad=true;
							
							try{
							if((((MainActivity)mActivity).mCurrentFragment) instanceof FragmentSteward){
								reloadByturnHouse();
								}
							}catch(Exception e){
							}
							break;
					}
				}
				
			}
		);
	}

	public void initView()
	{
		mListView = (PullToRefreshListView) mMainLayout
				.findViewById(R.id.pullto_listview);
		mListView.setRemoreable(false);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			public void onRefresh()
			{
				// The result comes back to this fragment through taskFinished.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
				DataLoader.getInstance().startTaskForResult(
						TaskType.TaskOrMethod_HousekeepPreferences, params, FragmentSteward.this);
			}
		});
		mHeaderView = (RelativeLayout) ViewGroup.inflate(mActivity,
				R.layout.steward_layout, null);
		// The banner keeps a 750:440 ratio; a 1080-pixel-wide screen gives 1080*440/750 = 633
		// pixels.
		final int headerHeight = ((getResources().getDisplayMetrics().widthPixels) * 440) / 750;// 按屏幕宽度计算头部高度
		// Each row is a third of the width scaled by 230/250; at 1080 pixels this is 360*230/250 =
		// 331.
		final int itemHeight = (((getResources().getDisplayMetrics().widthPixels) / 3) * 230) / 250;// 按屏幕宽度计算每行高度
		initGallery(headerHeight);
		mListView.addHeaderView(mHeaderView);
		// At 1080 pixels wide the icon is 1080*116/750 = 167 pixels.
		final int iconWidth = (getResources().getDisplayMetrics().widthPixels * 116) / 750;// 图标宽度
		mServiceAdapter = new ContentAdapter()
		{

			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
				{
					convertView = new ListViewCell(mActivity, ListViewCell.STEWARD).getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
				}
				// Row position covers icon indices mRows*position to mRows*position+2, so row 2
				// shows icons 6, 7 and 8.
				for (int i = 0; i < mRows; i++)
				{
					((ListViewCell) convertView.getTag()).setData(mRows
							* position + i, i, mDataArr, iconWidth);
				}
				return convertView;
			}

			public int getCount()
			{
				// Rows are the icon count divided by three, rounded up: 7 icons give 3 rows, 2
				// icons give 1, and a null or empty array gives 0.
				return (mDataArr != null) && (mDataArr.length() > 0) ? (mDataArr
						.length() < 3 ? 1 : (mDataArr.length() % 3 == 0 ? mDataArr
						.length() / 3 : mDataArr.length() / 3 + 1))
						: 0;
			}
		};
		mListView.setAdapter(mServiceAdapter);
		// The first load starts here instead of waiting for a pull gesture.
		mListView.startRefresh();
	}

	/**
	 * 初始化轮播条
	 */
	private void initGallery(final int headerHeight)
	{
		mPageGuide = (PageGuide) mHeaderView.findViewById(R.id.pageguide);
		mAutoGallery = (AutoGallery) mHeaderView.findViewById(R.id.gallery);
		mAutoGallery.setAdapter(new ContentAdapter()
		{
			public int getCount()
			{
				return (mBannerArr != null) && (mBannerArr.length() != 0) ? mBannerArr
						.length() : 0;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				// optJSONObject returns null for an index outside the array, and that null is
				// passed on to setData.
				JSONObject obj = mBannerArr.optJSONObject(position);
				if (convertView == null)
				{
					convertView = new ReusableCell(mActivity, ReusableCell.PAGE_HOMEPAGE_HEADER_GALLERYCELL).getView();
					convertView.setLayoutParams(new Gallery.LayoutParams(
							Gallery.LayoutParams.MATCH_PARENT, headerHeight));
				}
				((ReusableCell) convertView.getTag()).setData(obj);
				return convertView;
			}
		});
		mAutoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The page-guide dot and the title text follow the selected banner.
				mPageGuide.setSelect(position);
				JSONObject obj = mBannerArr.optJSONObject(position);
				((TextView) mHeaderView.findViewById(R.id.titleImage))
						.setText(obj.optString("title"));
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		mAutoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				JSONObject obj = mBannerArr.optJSONObject(position);
				Intent intent = new Intent(mActivity, WebViewActivity.class);
				// The banner's "openUrl" is opened in WebViewActivity.
				intent.putExtra("url", obj.optString("openUrl"));
				startActivity(intent);
			}
		});
	}
	/**
	 * 切换小区后重新加载数据
	 */

	private void reloadByturnHouse()
	{
		// Clearing the flag first means each request to reload triggers one refresh only.
		if (mIsNeedReLoad)
		{
			mIsNeedReLoad = false;
			if (mListView != null)
			{
				// Stack-from-bottom is switched on and then off, so the list always ends with it
				// off before refreshing.
				if (!mListView.isStackFromBottom())
				{
					mListView.setStackFromBottom(true);
				}
				mListView.setStackFromBottom(false);
				mListView.startRefresh();
			}
		}
	}

	/**
	 * 设置头部布局是否可见
	 *
	 * @param visible 子View的可见状态
	 */
	private void initHeaderStatus(int visible)
	{
		if (mHeaderView != null)
		{
			// Only the children are hidden or shown, so the header row itself stays in the list.
			for (int i = 0; i < mHeaderView.getChildCount(); i++)
			{
				View view = mHeaderView.getChildAt(i);
				view.setVisibility(visible);
			}
		}
	}

	public void onResume()
	{
		super.onResume();
		// No banners yet means no load has succeeded, so resuming forces a reload.
		if (mBannerArr == null)
		{
			mIsNeedReLoad = true;
		}
		reloadByturnHouse();
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory)
	{
		super.taskFinished(type, result, isHistory);
		// The refresh indicator is stopped before any check, so it also ends on null or error
		// results.
		mListView.complete();
		if (result == null)
			return;
		if (result instanceof Error)
		{
			Toast.makeText(mActivity, ((Error) result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			switch (type)
			{
			case TaskOrMethod_HousekeepPreferences:
				if (result instanceof JSONObject)
				{
					JSONObject obj = (JSONObject) result;
					if ((obj == null) || (!obj.has("item")))
						return;
					JSONObject item = obj.optJSONObject("item");
					if ((item != null) && (item.has("banners")) && (mAutoGallery != null))
					{
						// Banners are replaced only when the item carries a "banners" key and the
						// gallery exists.
						mBannerArr = item.optJSONArray("banners");
						if (mAutoGallery.getAdapter() != null)
						{
							((ContentAdapter) mAutoGallery.getAdapter()).notifyDataSetChanged();
						}
						if ((mBannerArr != null) && (mBannerArr.length() > 0))
						{
							initHeaderStatus(View.VISIBLE);
							if (mBannerArr.length() == 1)
							{
								// One banner needs no page dots.
								mPageGuide.setVisibility(View.GONE);
							}
							mPageGuide.setParams(mBannerArr.length(),
									Utils.dipToPixels(mActivity, 8.0F),
									Utils.dipToPixels(mActivity, 8.0F));
							// The gallery returns to the first banner, and its title is shown; a
							// missing first entry is ignored by the catch.
							mAutoGallery.setSelection(0);
							mHeaderView.findViewById(R.id.titleImage).setVisibility(View.VISIBLE);
							try
							{
								((TextView) mHeaderView.findViewById(R.id.titleImage)).setText(mBannerArr.
										optJSONObject(0).optString("title"));
							}
							catch (Exception e)
							{
							}
						}
						else
						{
							// An empty or missing banner array hides every header child.
							initHeaderStatus(View.GONE);
						}
					}
					if ((item != null) && (item.has("icons")))
					{
						// New icons replace the grid data, and getCount then recomputes the rows.
						mDataArr = item.optJSONArray("icons");
						mServiceAdapter.notifyDataSetChanged();
					}
				}
				break;

			}
		}
	}
}
