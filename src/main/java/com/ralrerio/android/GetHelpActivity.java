/*
 * An activity with two tabbed lists of help posts: every post in the community (tab 0, left list)
 * and posts tied to the current customer (tab 1, right list). The base class's pull-to-refresh and
 * load-more callbacks build parameter maps and start DataLoader tasks with this activity as the
 * listener. taskFinished then either replaces or appends to the matching JSONArray, depending on
 * the load-more flags, and notifies the adapter. The adapters read mAllHelpData and mMyHelpData
 * directly, so those arrays are the state shared between loading and display. A handler registered
 * with EventManager in onCreate and removed in onDestroy patches comment data in place when
 * message 13 arrives.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ralrerio.layout.ListViewCell;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.model.CommentType;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.PublicType;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GetHelpActivity extends TabBarActivity {
	private JSONArray mAllHelpData;
	private JSONArray mMyHelpData;
	/**
	 * When set, the next result of the matching task type is appended to the current array instead
	 * of replacing it; taskFinished clears it once that result arrives.
	 */
	private boolean mIsAllRemore = false;
	private boolean mIsMyRemore = false;
	/**
	 * Used both as the requested page size and as the test for whether another page may exist, so
	 * a full page of 20 keeps load-more enabled.
	 */
	private int mPageSize = 20;
	/**
	 * Marks a load the list view is showing as running, so taskFinished knows to call complete()
	 * on that list.
	 */
	private boolean mLeftIsRefresh = false;
	private boolean mRightIsRefresh = false;
	/**
	 * Kept so onDestroy can remove the same handler instance from EventManager.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLSHApplication application = (LLSHApplication) getApplication();
		application.addActivity(this);
		EventManager.getInstance().setHandlerListenner(
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						Object[] objs = (Object[]) msg.obj;
						switch (msg.what) {
						// comment data changed
						case 13:

							// The first element of the message's object array carries the post
							// whose comment data changed.
							JSONObject moreObj = (JSONObject) (objs[0]);
							refreshCommentNum(moreObj);
							System.out.println("====5555=====" + moreObj.toString());
							break;
						default:
							break;
						}
					}
				});
		mTabBarView.selectItem(0);
	}

	/**
	 * 更新评论数据
	 * 
	 * @param newObj
	 */
	public void refreshCommentNum(JSONObject newObj) {

		// Each list is searched for the first item whose favourId matches ignoring case, and only
		// that item is updated. Keys missing from newObj are written as 0, "" and false, the
		// org.json opt defaults.
		if (mAllHelpData != null && mAllHelpData.length() > 0) {
			for (int i = 0; i < mAllHelpData.length(); i++) {
				JSONObject obj = mAllHelpData.optJSONObject(i);
				if (obj != null && obj.has("favourId")) {
					String temp = obj.optString("favourId");
					if (temp.equalsIgnoreCase(newObj.optString("favourId"))) {
						try {
							obj.put("commentCount",
									newObj.optInt("commentCount"));
							obj.put("updateTime",
									newObj.optString("updateTime"));
							obj.put("isDelete", newObj.optBoolean("isDelete"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (mLeftAdapter != null) {
							mLeftAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
		}
		if (mMyHelpData != null && mMyHelpData.length() > 0) {
			for (int i = 0; i < mMyHelpData.length(); i++) {
				JSONObject obj = mMyHelpData.optJSONObject(i);
				if (obj != null && obj.has("favourId")) {
					String temp = obj.optString("favourId");
					if (temp.equalsIgnoreCase(newObj.optString("favourId"))) {
						try {
							obj.put("commentCount",
									newObj.optInt("commentCount"));
							obj.put("updateTime",
									newObj.optString("updateTime"));
							obj.put("isDelete", newObj.optBoolean("isDelete"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (mRightAdapter != null) {
							mRightAdapter.notifyDataSetChanged();
						}
						// When the matched post belongs to the current customer, the whole right
						// list is reloaded from the server, not only redrawn.
						if (obj.optString("customerId").equals(DataLoader.getInstance().getCustomerId(this))) {
							mRightListView.startRefresh();
						}
						break;
					}
				}
			}
		}
	}



	/**
	 * 载入帮的所有数据
	 * 
	 * @param direction
	 * @param startId
	 * @param endId
	 */
	private void loadAllHelpData(int direction, String startId, String endId) {
		// direction 1 asks for the newest page; load-more passes -1 with the first and last loaded
		// favourIds as bounds. updateTime and localCount are always sent empty.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("commId", DataLoader.getInstance()
				.getPropertyKey("commId"));
		params.put("direction", String.valueOf(direction));
		if (startId != null) {
			params.put("startId", startId);
		}
		if (endId != null) {
			params.put("endId", endId);
		}

		params.put("updateTime", "");
		params.put("pageSize", mPageSize);
		params.put("localCount", "");
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_FavourAllList, params, GetHelpActivity.this);
	}

	/**
	 * 载入帮的数据 和我有关的
	 * 
	 * @param customerId
	 * @param direction
	 * @param startId
	 * @param endId
	 */
	private void loadMyHelpData(String customerId, int direction, String startId,
			String endId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("commId", DataLoader.getInstance()
				.getPropertyKey("commId"));
		params.put("direction", String.valueOf(direction));
		// Same request as loadAllHelpData, narrowed by commentCustomerId to the given customer.
		params.put("commentCustomerId", customerId);
		if (startId != null) {
			params.put("startId", startId);
		}
		if (endId != null) {
			params.put("endId", endId);
		}

		params.put("updateTime", "");
		params.put("pageSize", mPageSize);
		params.put("localCount", "");
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_FavourMyList, params, GetHelpActivity.this);
	}

	@Override
	public void onBtnAddClick(View v) {
		super.onBtnAddClick(v);
		Intent intent = new Intent(this, PublishActivity.class);
		intent.putExtra("type", PublicType.Type_GetHelp);
		// A successful publish comes back through onActivityResult, which reloads the left list.
		startActivityForResult(intent, Configs.REQUESTCODE_PublicHelp);
	}

	@Override
	public void OnTabSelected(int position) {
		super.OnTabSelected(position);
		switch (position) {
		case 0:
			// A tab loads only the first time it is shown; later visits keep the array already
			// held.
			if (mAllHelpData == null) {
				mLeftListView.startRefresh();
			}
			break;
		case 1:
			if (mMyHelpData == null) {
				mRightListView.startRefresh();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public String[] getTabBarNames(String[] tabNames) {
		return getResources().getStringArray(R.array.help_tab_name);
	}

	@Override
	public void LeftListViewRefresh() {
		mLeftIsRefresh = true;
		loadAllHelpData(1, null, null);
	}

	@Override
	public void LeftListViewRemore() {
		mLeftIsRefresh = true;
		// Example: with 20 items loaded, the request carries direction -1, startId from item 0 and
		// endId from item 19.
		if (mAllHelpData != null && mAllHelpData.length() > 0) {
			mIsAllRemore = true;
			loadAllHelpData(-1, mAllHelpData.optJSONObject(0)
					.optString("favourId"), mAllHelpData.optJSONObject(
					mAllHelpData.length() - 1).optString("favourId"));
		} else {
			// With nothing loaded there is no bound to page from, so load-more ends at once with
			// no request.
			mLeftListView.onRemoreComplete();
		}
	}

	@Override
	public void LeftListViewItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (mAllHelpData != null && mAllHelpData.length() > 0) {
			Intent intent = new Intent(this, HelpLLyDetailsActivity.class);
			intent.putExtra("type", CommentType.Type_Help);
			// The clicked position is shifted down by one before indexing, so position 1 opens
			// item 0.
			intent.putExtra("data", mAllHelpData.optJSONObject(position - 1)
					.toString());
			startActivity(intent);
		}
	}

	@Override
	public void RightListViewRefresh() {
		mRightIsRefresh = true;
		loadMyHelpData(DataLoader.getInstance().getCustomerId(this), 1, null, null);
	}

	@Override
	public void RightListViewRemore() {
		mRightIsRefresh = true;
		if (mMyHelpData != null && mMyHelpData.length() > 0) {
			mIsMyRemore = true;
			loadMyHelpData(
					DataLoader.getInstance().getCustomerId(this),
					-1,
					mMyHelpData.optJSONObject(0).optString("favourId"),
					mMyHelpData.optJSONObject(mMyHelpData.length() - 1)
							.optString("favourId"));
		} else {
			mRightListView.onRemoreComplete();
		}
	}

	@Override
	public void RightListViewItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (mMyHelpData != null && mMyHelpData.length() > 0) {
			Intent intent = new Intent(this, HelpLLyDetailsActivity.class);
			intent.putExtra("type", CommentType.Type_Help);
			intent.putExtra("data", mMyHelpData.optJSONObject(position - 1)
					.toString());
			startActivity(intent);
		}
	}

	@Override
	public BaseAdapter getRightListAdapter(BaseAdapter adapter) {
		BaseAdapter adapter1 = new ContentAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only a new cell is built here; a recycled view is reused, and its tag is
				// expected to hold the ListViewCell that fills it.
				if (convertView == null) {
					convertView = new ListViewCell(GetHelpActivity.this,
				            ListViewCell.GET_HELP).getView();
				}
				ListViewCell cell = (ListViewCell) convertView.getTag();
				cell.setData(position, mMyHelpData.optJSONObject(position));
				return convertView;
			}

			@Override
			public int getCount() {
				// Reports 0 rows until the first result arrives, so getView is not asked for data
				// before then.
				return mMyHelpData == null ? 0 : mMyHelpData.length();
			}

		};
		return adapter1;
	}

	@Override
	public BaseAdapter getLeftListAdapter(BaseAdapter adapter) {
		BaseAdapter adapter1 = new ContentAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ListViewCell(GetHelpActivity.this,
				            ListViewCell.GET_HELP).getView();
				}
				ListViewCell cell = (ListViewCell) convertView.getTag();
				cell.setData(position, mAllHelpData.optJSONObject(position));
				return convertView;
			}

			@Override
			public int getCount() {
				return mAllHelpData == null ? 0 : mAllHelpData.length();
			}

		};
		return adapter1;
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// Both flags are checked on any finished task, whatever its type, so a pending spinner on
		// either list is stopped.
		if (mLeftIsRefresh) {
			mLeftIsRefresh = false;
			mLeftListView.complete();
		}
		if (mRightIsRefresh) {
			mRightIsRefresh = false;
			mRightListView.complete();
		}
		// A failed page also ends the load-more, so that the next refresh replaces the list.
		if (result == null || result instanceof Error) {
			if (type == TaskType.TaskOrMethod_FavourAllList) mIsAllRemore = false;
			if (type == TaskType.TaskOrMethod_FavourMyList) mIsMyRemore = false;
		}

		if (result != null) {
			if (result instanceof Error) {
				Toast.makeText(this, ((Error) result).getMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject obj = (JSONObject) result;
				switch (type) {
					case TaskOrMethod_FavourAllList:
						if (obj != null && obj.has("items")) {
							JSONArray tempArr = obj.optJSONArray("items");
							// Example: a page of 20 items keeps load-more on; a page of 7 means
							// the end was reached and load-more is turned off.
							if (tempArr != null
									&& tempArr.length() == mPageSize) {
								mLeftListView.setRemoreable(true);
							} else {
								mLeftListView.setRemoreable(false);
							}
	
							if (mIsAllRemore) {
								mIsAllRemore = false;
								// An empty load-more page turns load-more off and shows a toast.
								// The break leaves the array as it was and skips the filter and
								// notify below.
								if (tempArr == null || tempArr.length() == 0) {
									mLeftListView.setRemoreable(false);
									Toast.makeText(
											this,
											getResources().getString(
													R.string.data_null),
											Toast.LENGTH_SHORT).show();
									break;
								} else {
									EmojiUtils.replaceEmoji(tempArr);
									mAllHelpData = DataLoader.getInstance().joinJSONArray(
											mAllHelpData, tempArr);
								}
	
							} else {
								// A refresh result replaces the whole list, dropping any pages
								// appended earlier.
								mAllHelpData = obj.optJSONArray("items");
								EmojiUtils.replaceEmoji(mAllHelpData);
							}
							// Both the append and the replace path pass the stored array through
							// Utils.getFiltrData with the isDelete key before the adapter is told
							// to redraw.
							mAllHelpData = Utils.getFiltrData(mAllHelpData,
									"isDelete");
							if (mLeftAdapter != null) {
								mLeftAdapter.notifyDataSetChanged();
							}
						}
						break;
					case TaskOrMethod_FavourMyList:
						if (obj != null && obj.has("items")) {
							JSONArray tempArr = obj.optJSONArray("items");
							if (tempArr != null
									&& tempArr.length() == mPageSize) {
								mRightListView.setRemoreable(true);
							} else {
								mRightListView.setRemoreable(false);
							}
	
							if (mIsMyRemore) {
								mIsMyRemore = false;
								if (tempArr == null || tempArr.length() == 0) {
									mRightListView.setRemoreable(false);
									Toast.makeText(
											this,
											getResources().getString(
													R.string.data_null),
											Toast.LENGTH_SHORT).show();
									break;
								} else {
									EmojiUtils.replaceEmoji(tempArr);
									mMyHelpData = DataLoader.getInstance().joinJSONArray(
											mMyHelpData, tempArr);
								}
							} else {
								// Same replace, append and filter steps as the left list, applied
								// to the customer's list and the right adapter.
								mMyHelpData = obj.optJSONArray("items");
								EmojiUtils.replaceEmoji(mMyHelpData);
							}
							mMyHelpData = Utils.getFiltrData(mMyHelpData,
									"isDelete");
							if (mRightAdapter != null) {
								mRightAdapter.notifyDataSetChanged();
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Configs.REQUESTCODE_PublicHelp:
			if (resultCode == Activity.RESULT_OK) {
				// Set before startRefresh so the result of the reload completes the left list's
				// spinner.
				mLeftIsRefresh = true;
				mLeftListView.startRefresh();

			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LLSHApplication application = (LLSHApplication) getApplication();
		application.removeActivity(this);
		// Removing the handler stops comment-change messages from reaching this finished activity.
		// Tasks of both list types are then closed through DataLoader.
		EventManager.getInstance().removeHandlerListenner(mHandler);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_FavourAllList);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_FavourMyList);
	}
}
