/*
 * Shows the user's own posts as one pull-to-refresh list per tab. The tab at index
 * mCategoryArr.length - 1 lists market items fetched by page number. Every other tab syncs its
 * category with the server and then reads rows from the local database, using a createTime cursor.
 * Selecting a tab shows its list and points mDataArr at that tab's cached rows in mDataMap, and
 * the shared adapter draws whatever mDataArr holds. Refresh and load-more start DataLoader tasks
 * whose results come back through taskFinished, which merges the rows, caches them per tab and
 * redraws. EventManager messages patch rows already shown, and delete mode sends the checked ids
 * in one request.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.db.DBManager;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.MD5;
import com.util.TabBarView;
import com.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class MyPublishActivity extends BaseActivity{
	
	private TabBarView mTabBarView;
	private FrameLayout mLayout;
	
	// -1 means no tab has been selected yet, so the first selection has no previous list to close.
	private int mCurrentTab = -1;
	private String[] mTabName;
	// Indexed by tab. The tab whose index equals mCategoryArr.length - 1 is handled as the market
	// list everywhere in this class.
	private String[] mCategoryArr;
	
	// One adapter per tab, but every adapter reads the shared mDataArr rather than rows of its
	// own.
	private ListAdapter[] mListAdapter;
	
	private PullToRefreshListView[] mPullToRefreshListView;
	
	// Starts at 1, refresh resets it to 1 and load-more raises it before asking. A cancelled or
	// failed load-more lowers it again, so the same page is requested next time.
	private int mFmarketPageIndex = 1;   //我要二手的加载更多，需要代入的参数
	
	// Per tab, the createTime of the last row shown. This is the cursor passed to
	// readMypublish, and refresh sets it to 0 to read from the start.
	private long[] mEndTime;
	
	// Per tab, the rows last read from the database. Load-more takes its first and last ids from
	// this array to describe the range to the server.
	private JSONArray[] mTemptArr;
	
	// Per tab, the rows last shown. A key's presence marks the tab as loaded, so reselecting it
	// skips the refresh and history results leave it alone.
	private HashMap<Integer, JSONArray> mDataMap = new HashMap<Integer, JSONArray>();
	// Per tab, the ids checked in delete mode. A list is created for every tab index in
	// initPullToRefreshListView, and OnDeleteClick joins its entries into one request.
	private HashMap<Integer, ArrayList<String>> mDeleteArrMap = new HashMap<Integer, ArrayList<String>>();
	
	// Rows of the current tab. Every adapter's getCount and getView read this field.
	private JSONArray mDataArr;
	
	// Registered with EventManager and removed again in onDestroy.
	private Handler mHandler;
	// Receives message 0, which taskFinished posts for a history result on a tab that has not
	// loaded yet.
	private Handler mHistoryHandler;
	
	// True from a load-more request until its result, failure or cancellation. It decides whether
	// a result is appended to mDataArr or replaces it.
	private boolean mIsReadMore = false;
	// Flipped by the navbar delete button and handed to every cell.
	private boolean mIsDelete = false;
	private boolean mIsShowTag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((LLSHApplication) getApplication()).addActivity(this);
		
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);
		findViewById(R.id.delete).setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.navbar_top_titleview)).setText(getResources().getString(R.string.mypublish_title));
		
		setContentView(R.layout.activity_mypublish);
		
		mCategoryArr = getResources().getStringArray(R.array.mypublish_category);
		
		mLayout = (FrameLayout) findViewById(R.id.mypublish_layout);
		
		mTabName = getResources().getStringArray(R.array.mypublish_tab);
		
		// Creates the handler and registers it with EventManager in one expression. Each case
		// below updates at most the first matching row of mDataArr, saves it and redraws the
		// current list.
		EventManager.getInstance().setHandlerListenner(mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				Object[] obj = (Object[]) msg.obj;
				
				switch (msg.what) {
				
				// obj[0] carries a newsfeedId and a new commentCount. The row with the same id,
				// compared case-insensitively, takes that count.
				case 5: {

					// No rows are shown, so there is nothing to patch.
					if ((mDataArr == null || mDataArr.length() == 0)) {

					} else {
						
						JSONObject newfeedObj = (JSONObject) obj[0];

						if (newfeedObj != null && newfeedObj.has("newsfeedId")) {

							for (int i = 0; i < mDataArr.length(); i++) {

								JSONObject tmp = mDataArr.optJSONObject(i);

								if (tmp != null
										&& tmp.has("newsfeedId")
										&& tmp.optString("newsfeedId")
												.equalsIgnoreCase(
														newfeedObj
																.optString("newsfeedId"))) {

									try {
										tmp.put("commentCount", newfeedObj.optInt("commentCount"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									DBManager.getInstance().saveMypublish(obj);
									
									if (mListAdapter[mCurrentTab] != null) {
										mListAdapter[mCurrentTab]
												.notifyDataSetChanged();
									}
									break;
								}

							}

						}
					}

				}break;
				
				// obj[0] is a newsfeedId string, and the matching row's commentCount drops by one,
				// for example from 3 to 2.
				case 6:
					if ((mDataArr == null || mDataArr.length() == 0)) {

					} else {

						for (int i = 0; i < mDataArr.length(); i++) {

							JSONObject tmp = mDataArr.optJSONObject(i);

							if (tmp != null
									&& tmp.has("newsfeedId")
									&& tmp.optString("newsfeedId")
											.equalsIgnoreCase((String) obj[0])) {

								try {
									tmp.put("commentCount", tmp.optInt("commentCount") - 1);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								DBManager.getInstance().saveMypublish(obj);
								
								if (mListAdapter[mCurrentTab] != null) {
									mListAdapter[mCurrentTab]
											.notifyDataSetChanged();
								}
								break;
							}

						}

					}
					
					break;
					
				// obj[0] carries an activityId, which is matched against a row's objId. isAttend
				// is stored as 1 or 0 in objVal5, partictCount in objVal4, and updateTime is
				// copied over.
				case 12:
				case 14:
					JSONObject atmp = (JSONObject) obj[0];

					if (atmp != null && atmp.has("activityId") && mDataArr != null) {

						for (int i = 0; i < mDataArr.length(); i++) {

							JSONObject activity = mDataArr.optJSONObject(i);

							if (activity != null
									&& activity.has("objId")
									&& activity
											.optString("objId")
											.equalsIgnoreCase(
													atmp.optString("activityId"))) {

								try {
									activity.put("objVal5", atmp.optBoolean("isAttend") ? 1 : 0);
									activity.put("objVal4", atmp.optInt("partictCount"));
									activity.put("updateTime", atmp.optString("updateTime"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								DBManager.getInstance().saveMypublish(activity);
								
								if (mListAdapter[mCurrentTab] != null) {
									mListAdapter[mCurrentTab]
											.notifyDataSetChanged();
								}
								break;
							}
						}
					}
					
					break;

				// Sets stack-from-bottom to true if it is not already, resets it to false, then
				// starts a refresh of the current tab.
				case 16: {

					if (mPullToRefreshListView[mCurrentTab] != null) {

						if (!mPullToRefreshListView[mCurrentTab]
								.isStackFromBottom()) {
							mPullToRefreshListView[mCurrentTab]
									.setStackFromBottom(true);
						}
						mPullToRefreshListView[mCurrentTab]
								.setStackFromBottom(false);

						mPullToRefreshListView[mCurrentTab].startRefresh();
					}

				}
					break;


				}
				
			}
			
		});
		
		mHistoryHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
				
				// Reloads the current tab's cached rows from the start (cursor 0), so local data
				// shows before the server answers. This does not write mDataMap, so the tab still
				// counts as not loaded.
				case 0:{
					
					mTemptArr[mCurrentTab] = DBManager.getInstance().readMypublish(MyPublishActivity.this, 0, mCategoryArr[mCurrentTab]);
					
					EmojiUtils.replaceEmoji(mTemptArr[mCurrentTab]);
					
					mDataArr = mTemptArr[mCurrentTab];
					
					if (mListAdapter[mCurrentTab] != null) {
						mListAdapter[mCurrentTab].notifyDataSetChanged();
					}
					
					// Moves the cursor to the last row's createTime, but only when rows were read.
					// On an empty result it keeps its old value.
					if (mTemptArr[mCurrentTab] != null && mTemptArr[mCurrentTab].length() > 0) {
						mEndTime[mCurrentTab] = mTemptArr[mCurrentTab].optJSONObject(mTemptArr[mCurrentTab].length() - 1).optLong("createTime");
					}
					
				}break;
				}
			}
			
		};
		
		initTabBarView();
		
	}
	
	// Builds the tab bar, with one tab per entry in mTabName, and wires tab selection to the
	// lists.
	private void initTabBarView(){
		
		mTabBarView = (TabBarView) findViewById(R.id.tabbar);
		
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {

			// A selected tab shows orange text and its arrow. An unselected tab uses grey text and
			// hides the arrow.
			@Override
			public View getSeletedView(int position) {

				View v = ViewGroup.inflate(MyPublishActivity.this, R.layout.tab_mypublish, null);
				((TextView)v.findViewById(R.id.tab_mypublish_textview)).setTextColor(Color.argb(255, 255, 91, 0));
				((TextView)v.findViewById(R.id.tab_mypublish_textview)).setText(mTabName[position]);
				v.findViewById(R.id.tab_mypublish_arrow).setVisibility(View.VISIBLE);

				return v;
			}

			@Override
			public View getNOSeletedView(int position) {

				View v = ViewGroup.inflate(MyPublishActivity.this, R.layout.tab_mypublish, null);
				((TextView)v.findViewById(R.id.tab_mypublish_textview)).setTextColor(Color.argb(255, 132, 132, 132));
				((TextView)v.findViewById(R.id.tab_mypublish_textview)).setText(mTabName[position]);
				v.findViewById(R.id.tab_mypublish_arrow).setVisibility(View.GONE);

				return v;
			}

			@Override
			public int getCount() {
				return mTabName.length;
			}
		});
		
		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListeners() {

			@Override
			public void onItemSelected(int position) {

				// Reselecting the current tab skips the swap and only reassigns mDataArr below.
				if (mCurrentTab != position) {

					if (mCurrentTab != -1) {
						mPullToRefreshListView[mCurrentTab].complete();
						mPullToRefreshListView[mCurrentTab].setVisibility(View.GONE);

						// Both list task types are closed because taskFinished writes into
						// whatever mCurrentTab is. A late result would otherwise land in the newly
						// selected tab.
						DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_NewsfeedList);
						DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_FmarketItemList);
						// A load-more cancelled here has ended: its page is asked again next time.
						if (mIsReadMore && mCurrentTab == mCategoryArr.length - 1) mFmarketPageIndex--;
						mIsReadMore = false;
					}

					mCurrentTab = position;
					mPullToRefreshListView[mCurrentTab].setVisibility(View.VISIBLE);
					
					mDataArr = mDataMap.get(mCurrentTab);

					// Only the first visit to a tab refreshes. Later visits reuse the rows cached
					// in mDataMap.
					if (!mDataMap.containsKey(mCurrentTab)) {
						mPullToRefreshListView[mCurrentTab].startRefresh();
					}

				}
				
				mDataArr = mDataMap.get(mCurrentTab);
			}
		});
		
		// The lists must exist before selectItem(0), because the selection listener indexes
		// mPullToRefreshListView right away.
		initPullToRefreshListView();
		
		mTabBarView.selectItem(0);
		
	}
	
	// Creates one list per tab and stacks them all, hidden, in the FrameLayout. Only the selected
	// list is made visible.
	private void initPullToRefreshListView(){
		
		mPullToRefreshListView = new PullToRefreshListView[mTabName.length];
		mListAdapter = new ListAdapter[mTabName.length];
		
		mEndTime = new long[mTabName.length];
		mTemptArr = new JSONArray[mTabName.length];
		
		for (int i = 0; i < mTabName.length; i++) {
			
			mDeleteArrMap.put(i, new ArrayList<String>());
			mPullToRefreshListView[i] = new PullToRefreshListView(this);
			mPullToRefreshListView[i].setBackgroundColor(Color.WHITE);
			mPullToRefreshListView[i].setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					
					// A market refresh asks for page 1 again, and its result replaces the list
					// because mIsReadMore is false.
					if (mCurrentTab == mCategoryArr.length - 1) {
						mFmarketPageIndex = 1;
						HashMap<String, Object> params3 = new HashMap<String, Object>();
						params3.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
						params3.put("customerId", DataLoader.getInstance().getCustomerId(MyPublishActivity.this));
						params3.put("pageIndex", mFmarketPageIndex);
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FmarketItemList, params3, MyPublishActivity.this);
					}else{
						String category = mCategoryArr[mCurrentTab];

						// A newsfeed refresh resets the cursor to 0 and rereads cached rows. It
						// then asks the server for 20 rows in direction 1 with empty ids, and
						// taskFinished reads the database again afterwards.
						mEndTime[mCurrentTab] = 0;
						mTemptArr[mCurrentTab] = DBManager.getInstance().readMypublish(MyPublishActivity.this, 0, category);

						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
						params.put("customerId", DataLoader.getInstance().getCustomerId(MyPublishActivity.this));
						params.put("direction", 1);
						params.put("category", category);
						params.put("startId", "");
						params.put("endId", "");
						params.put("updateTime", "");
						params.put("pageSize", 20);
						params.put("localCount", "");
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_NewsfeedList, params, MyPublishActivity.this);
					}
					
				}
			});
			
			if (mListAdapter[i] == null) {
				mListAdapter[i] = new ListAdapter();
				mPullToRefreshListView[i].setAdapter(mListAdapter[i]);
			}else{
				mListAdapter[i].notifyDataSetChanged();
			}
			
			mPullToRefreshListView[i].setRemoreable(true);
			
			mPullToRefreshListView[i].setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {

				@Override
				public void onRemore() {
					
					// Set before the request so that taskFinished appends instead of replacing.
					mIsReadMore = true;
					
					if (mCurrentTab == mCategoryArr.length - 1) {
						// For example, after pages 1 and 2 this asks for page 3.
						mFmarketPageIndex ++;
						
						HashMap<String, Object> params2 = new HashMap<String, Object>();
						params2.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
						params2.put("customerId", DataLoader.getInstance().getCustomerId(MyPublishActivity.this));
						params2.put("pageIndex", mFmarketPageIndex);
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FmarketItemList, params2, MyPublishActivity.this);
					}else{
						
						// Reads the cached rows from the current cursor on.
						mTemptArr[mCurrentTab] = DBManager.getInstance().readMypublish(MyPublishActivity.this, mEndTime[mCurrentTab], mCategoryArr[mCurrentTab]);

						String startId = "";
						String endId = "";
						String md5 = "";
						String largeUpdate = "";

						// The first and last ids, the MD5 of the update times and the largest
						// update time describe what the client already holds. With no cached rows,
						// the shown list is used instead.
						if (mTemptArr[mCurrentTab] != null && mTemptArr[mCurrentTab].length() > 0) {
							startId = mTemptArr[mCurrentTab].optJSONObject(0).optString("newsfeedId");
							endId = mTemptArr[mCurrentTab].optJSONObject(mTemptArr[mCurrentTab].length() - 1).optString("newsfeedId");
							md5 = getUpdateTimeMD5(mTemptArr[mCurrentTab]);
							largeUpdate = getLargeUpdateTime(mTemptArr[mCurrentTab]);
						}else{
							startId = mDataArr.optJSONObject(0).optString("newsfeedId");
							endId = mDataArr.optJSONObject(mDataArr.length() - 1).optString("newsfeedId");
							md5 = getUpdateTimeMD5(mDataArr);
							largeUpdate = getLargeUpdateTime(mDataArr);
						}

						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
						params.put("customerId", DataLoader.getInstance().getCustomerId(MyPublishActivity.this));
						// Direction -1 here, where refresh sends 1.
						params.put("direction", -1);
						params.put("category", mCategoryArr[mCurrentTab]);
						params.put("startId", startId);
						params.put("endId", endId);
						params.put("updateTime", largeUpdate);
						params.put("updateTimesMd5", md5);
						params.put("pageSize", 20);
						params.put("localCount", "");
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_NewsfeedList, params, MyPublishActivity.this);
					}						
					
				}
				
			});
			
			mPullToRefreshListView[i].setVisibility(View.GONE);
			
			mLayout.addView(mPullToRefreshListView[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP));
			
		}
		
	}
	
	// Draws news cells from mDataArr, passing the delete flags and the current tab's checked ids
	// to each cell.
	class ListAdapter extends ContentAdapter {

		@Override
		public int getCount() {
			return (mDataArr != null && mDataArr.length() > 0) ? mDataArr
					.length() : 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			JSONObject obj = mDataArr.optJSONObject(position);

			// A new cell is built only when the list offers no recycled view. The cast below
			// relies on the view's tag being its ReusableCell.
			if (view == null) {
				view = new ReusableCell(MyPublishActivity.this, ReusableCell.PAGE_LISTCELL_NEWS).getView();
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
			
			ReusableCell cell = (ReusableCell) view.getTag();
			
			cell.setData(obj, mIsShowTag, mIsDelete, mDeleteArrMap.get(mCurrentTab));
			return view;
		}

	}
	
	// Toggles delete mode, showing the bottom bar and swapping delete_text with delete_view. It
	// then redraws so the cells pick up the flag.
	public void onNavbarDeleteClick(View v){
		mIsDelete = !mIsDelete;
		findViewById(R.id.mypublish_bottom).setVisibility(mIsDelete ? View.VISIBLE : View.GONE);
		findViewById(R.id.delete_text).setVisibility(mIsDelete ? View.VISIBLE : View.GONE);
		findViewById(R.id.delete_view).setVisibility(!mIsDelete ? View.VISIBLE : View.GONE);
		
		mListAdapter[mCurrentTab].notifyDataSetChanged();
	}
	
	// Joins the checked ids of the current tab into one comma-separated request, for example
	// ["a","b"] becomes "a,b," and then "a,b".
	public void OnDeleteClick(View v){
		if (mDeleteArrMap.containsKey(mCurrentTab)) {
			String idList = "";
			ArrayList<String> arr = mDeleteArrMap.get(mCurrentTab);
			for (String key : arr) {
				idList = idList + key + ",";
			}
			
			// With no checked ids the string stays empty and no request is sent.
			if (idList == null || idList.length() == 0) {
				return;
			}
			
			if (idList.contains(",")) {
				idList = idList.substring(0, idList.lastIndexOf(","));
			}
			
			// The loading dialog is removed in taskFinished when the delete result arrives.
			showDialogCustom(DIALOG_LOADING);
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The market tab deletes by itemId, and the other tabs delete by newsfeedId.
			if (mCurrentTab == mCategoryArr.length - 1) {
				params.put("itemId", idList);
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FmarketItemDelete, params, this);
			}else{
				params.put("newsfeedId", idList);
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_NewsfeedDelete, params, this);
			}
			
		}
	}
	
	// Concatenates every row's updateTime with its last three characters dropped, so "12345678"
	// adds "12345", and hashes the result. A value shorter than three characters makes substring
	// throw, and that row is skipped.
	private String getUpdateTimeMD5(JSONArray arr) {

		if (arr == null || arr.length() == 0) {
			return "";
		}

		String md5 = "";

		for (int i = 0; i < arr.length(); i++) {

			String updateTime = arr.optJSONObject(i).optString("updateTime");

			try {
				md5 = md5 + updateTime.substring(0, updateTime.length() - 3);
			} catch (Exception e) {

			}
		}

		try {
			return MD5.getStringMD5String(md5);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty array or a hashing failure both give "".
			return "";
		}

	}

	// Returns the largest updateTime as a string, for example 5, 9 and 7 give "9". When all values
	// are 0 or missing, it returns "".
	private String getLargeUpdateTime(JSONArray arr) {

		if (arr == null || arr.length() == 0) {
			return "";
		}

		long update = 0;

		for (int i = 0; i < arr.length(); i++) {

			long temp = arr.optJSONObject(i).optLong("updateTime");
			update = update <= temp ? temp : update;
		}

		return update == 0 ? "" : (update + "");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops EventManager from delivering messages to this finished activity.
		EventManager.getInstance().removeHandlerListenner(mHandler);
		((LLSHApplication) getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		
		// A history result for a tab that has not loaded yet only triggers the database reload in
		// mHistoryHandler. The dialog and the list are left as they are.
		if (isHistory && !mDataMap.containsKey(mCurrentTab)) {
			
			Message msg = new Message();
			msg.what = 0;
			mHistoryHandler.sendMessage(msg);
			
			return;
		}
		
		// A newsfeed list result while offline skips the dialog, completion and error handling,
		// and still falls through to read the database below.
		if (type == TaskType.TaskOrMethod_NewsfeedList && !Utils.isInternetAvaiable(this)) {
			
		}else{
			removeDialogCustom();
			mPullToRefreshListView[mCurrentTab].complete();

			// A failed page also ends the load-more, so that the next refresh replaces the list
			// and the next load-more asks for the same page again.
			if((result == null || result instanceof Error) && mIsReadMore
					&& (type == TaskType.TaskOrMethod_NewsfeedList || type == TaskType.TaskOrMethod_FmarketItemList)){
				if (type == TaskType.TaskOrMethod_FmarketItemList) mFmarketPageIndex--;
				mIsReadMore = false;
			}
			if(result == null){
				return;
			}else if(result instanceof Error){
				Toast.makeText(this, ((Error)result).getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			
		}
		
		JSONArray arr1 = null;
		
		switch (type) {
		case TaskOrMethod_FmarketItemList:{
			
			// The result is used only when it holds item.items, and other shapes are ignored.
			if (result instanceof JSONObject && ((JSONObject)result).has("item") && ((JSONObject)result).optJSONObject("item").has("items")) {
				
				// Clearing first makes the join below replace the list on refresh.
				if (!mIsReadMore) mDataArr = null;
				
				JSONObject object = ((JSONObject)result).optJSONObject("item");
				
				arr1 = object.optJSONArray("items");
				
				arr1 = Utils.getFiltrData(arr1, "isDelete");
				
				if (mIsReadMore) {
					EmojiUtils.replaceEmojiMarket(arr1);
				}
				
				// Load-more stays enabled only when this page brought more than 10 items: 11 items
				// keep it on, 10 turn it off.
				if (arr1 != null && arr1.length() > 10) {
					mPullToRefreshListView[mCurrentTab].setRemoreable(true);
				}else{
					mPullToRefreshListView[mCurrentTab].setRemoreable(false);
				}
				
				mDataArr = DataLoader.getInstance().joinJSONArray(mDataArr, arr1);
				
				mDataArr = Utils.getFiltrData(mDataArr, "isDelete");
				
				// On refresh emoji are replaced across the whole list, and on load-more only in
				// the new page, so no row is processed twice.
				if (!mIsReadMore) {
					EmojiUtils.replaceEmojiMarket(mDataArr);
				}else{
					mIsReadMore = false;
				}
				
				mDataMap.put(mCurrentTab, mDataArr);
				
				if (mListAdapter[mCurrentTab] != null) {
					mListAdapter[mCurrentTab].notifyDataSetChanged();
				}
				
			}
			
		}	
			break;
			
		// After a successful market delete, the current tab refreshes and its checked ids are
		// cleared.
		case TaskOrMethod_FmarketItemDelete:{
			if (result instanceof JSONObject) {

				if (mPullToRefreshListView[mCurrentTab] != null) {

					if (!mPullToRefreshListView[mCurrentTab].isStackFromBottom()) {
						mPullToRefreshListView[mCurrentTab].setStackFromBottom(true);
					}
					mPullToRefreshListView[mCurrentTab].setStackFromBottom(false);

					mPullToRefreshListView[mCurrentTab].startRefresh();
					
					mDeleteArrMap.get(mCurrentTab).clear();
				}

			}
		}	
			break;
			
		// The server result is not read. Rows come from the database from the cursor on, which
		// after a refresh is 0, so the list starts over.
		case TaskOrMethod_NewsfeedList:{
			
			mPullToRefreshListView[mCurrentTab].complete();

			if (result != null && result instanceof JSONObject) {
				
			}

			
			if (!mIsReadMore) {
				mDataArr = null;
			}
			
			arr1 = DBManager.getInstance().readMypublish(this, mEndTime[mCurrentTab], mCategoryArr[mCurrentTab]);

			// Load-more stays on only while the database still returned rows.
			if (arr1 != null && arr1.length() > 0) {
				mPullToRefreshListView[mCurrentTab].setRemoreable(true);
			} else {
				mPullToRefreshListView[mCurrentTab].setRemoreable(false);
			}
			
			// Emoji are replaced only in the newly read rows on load-more, and in the whole list
			// on refresh below.
			if (mIsReadMore) {
				EmojiUtils.replaceEmoji(arr1);
			}
			
			mDataArr = DataLoader.getInstance().joinJSONArray(mDataArr, arr1);
			
			// The cursor moves to the last shown row.
			if (mDataArr != null && mDataArr.length() > 0) {
				mEndTime[mCurrentTab] = mDataArr.optJSONObject(mDataArr.length() - 1).optLong("createTime");
			}
			
			mDataArr = Utils.getFiltrDataNewsfeed(mDataArr,"isDelete");// 过滤掉删除的帖子
			
			if (!mIsReadMore) {
				EmojiUtils.replaceEmoji(mDataArr);
			}else{
				mIsReadMore = false;
			}
			
			
			
			mDataMap.put(mCurrentTab, mDataArr);
			
			if (mListAdapter[mCurrentTab] != null) {
				mListAdapter[mCurrentTab].notifyDataSetChanged();
			}
			
		}
			
			
			break;

		// The response lists the deleted items. Checked ids are cleared and the items are
		// broadcast to other listeners as message 15.
		case TaskOrMethod_NewsfeedDelete:
			if (result instanceof JSONObject) {

				JSONArray arr = ((JSONObject)result).optJSONArray("items");
				mDeleteArrMap.get(mCurrentTab).clear();
				
				EventManager.getInstance().sendMessage(15, arr);
				
				// When the response covers as many items as are shown, all of them are written to
				// the database and the tab becomes empty.
				if (arr != null && arr.length() > 0 && arr.length() == mDataArr.length()) {
					
					DBManager.getInstance().updateMypublish(arr);
					
					mDataArr = new JSONArray();
					mDataMap.put(mCurrentTab, mDataArr);
					
					if (mListAdapter[mCurrentTab] != null) {
						mListAdapter[mCurrentTab].notifyDataSetChanged();
					}
					
				}else if (arr != null) {
					
					// Otherwise, each item marked isDelete is flagged in its shown row, that row
					// is removed from mDataArr, and the item is saved to the database.
					for (int i = 0; i < arr.length(); i++) {

						JSONObject tmp = arr.optJSONObject(i);

						if (tmp != null && tmp.has("newsfeedId") && tmp.has("isDelete") && tmp.optBoolean("isDelete")) {

							for (int j = 0; j < mDataArr.length(); j++) {

								JSONObject obj = mDataArr.optJSONObject(j);

								if (obj != null
										&& obj.has("newsfeedId")
										&& obj.optString("newsfeedId")
												.equalsIgnoreCase(
														tmp.optString("newsfeedId"))) {

									try {
										obj.put("isDelete", 1);
										obj.put("updateTime", tmp.optString("updateTime"));
										
										Utils.removeFromJSONArry(j, mDataArr);
									} catch (Exception e) {
										e.printStackTrace();
									}

									break;
								}

							}

							DBManager.getInstance().updateMypublish(tmp);
							
						}
					}
					
					if (mListAdapter[mCurrentTab] != null) {
						mListAdapter[mCurrentTab].notifyDataSetChanged();
					}
					
				}

			}

			break;
			
		default:
			break;
		}
		
	}
	
}
