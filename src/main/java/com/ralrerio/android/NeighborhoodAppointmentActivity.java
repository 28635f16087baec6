/*
 * Shows two paged lists of neighbourhood activities in a two-tab screen: every activity on the
 * left tab, and on the right those the current customer takes part in. Each list loads through
 * DataLoader, with direction 1 for a fresh page and -1 for a further page, and both answers come
 * back through taskFinished. There they either replace the list or are appended to it, and the
 * adapters are then notified. Flags set before each request tell taskFinished which pull indicator
 * to close and whether to append. Events from EventManager insert new activities, update comment
 * counts or restart both loads.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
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
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class NeighborhoodAppointmentActivity extends TabBarActivity {
	private Handler mHandler;
	/**
	 * Null until the first left answer arrives; OnTabSelected uses that null to start the first
	 * load lazily.
	 */
	private JSONArray mAllActivityData;
	private JSONArray mMyActivityData;
	/**
	 * True while a left load-more is pending, so taskFinished appends the answer instead of
	 * replacing the list.
	 */
	private boolean mIsAllRemore = false;
	private boolean mIsMyRemore = false;
	/**
	 * Both the page size sent to the server and the test for more data: a full page of 20 turns
	 * load-more on, and a shorter page turns it off.
	 */
	private int mPageSize = 20;
	/**
	 * Tells taskFinished to close the left list's refresh or load-more indicator once a task
	 * answers.
	 */
	private boolean mLeftIsRefresh = false;
	private boolean mRightIsRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) this.getApplication()).addActivity(this);

		this.mTabBarView.selectItem(0);

		// The handler is kept in mHandler so onDestroy can unregister the same instance.
		EventManager.getInstance().setHandlerListenner(
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Each event's payload is read as msg.obj cast to Object[], and its first
						// element is used as a JSONObject.
						switch (msg.what) {
						case 11:
							// 刷新左边结果: the event carries the whole activity/add answer; its
							// item is the new activity, which goes on top of the list.
							JSONObject newItem = ((JSONObject) (((Object[]) msg.obj)[0])).optJSONObject("item");
							if (newItem != null) {
								// An event can arrive before the first load, so the list is
								// created here.
								if (mAllActivityData == null) {
									mAllActivityData = new JSONArray();
								}

								mAllActivityData = DataLoader.getInstance().insertStacktop(mAllActivityData, newItem);
								mLeftAdapter.notifyDataSetChanged();
							}
							break;
						case 12:
							refreshCommentNum((JSONObject) (((Object[]) msg.obj)[0]));
							break;
						// Restarts both lists, so both tabs reload regardless of which one is
						// shown.
						case 14:
							mLeftListView.startRefresh();
							mRightListView.startRefresh();
							break;
						default:
							break;
						}
					}
				});
	}

	public void loadAllActivityData(String customerId, int direction,
			String startId, String endId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
		params.put("direction", direction);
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
				TaskType.TaskOrMethod_ActivityAllList, params, this);
	}

	public void loadMyActivityData(String customerId, int direction,
			String startId, String endId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
		params.put("direction", direction);
		params.put("partictCustomerId", customerId);

		if (startId != null) {
			params.put("startId", startId);
		}
		if (endId != null) {
			params.put("endId", endId);
		}
		params.put("updateTime", "");
		params.put("pageSize", mPageSize);
		params.put("localCount", "");

		DataLoader.getInstance()
				.startTaskForResult(TaskType.TaskOrMethod_ActivityMyList,
						params, this);
	}

	/**
	 * Copies commentCount, updateTime and isDelete from newObj onto the first entry in each list
	 * whose activityId matches, ignoring case. Only that first match is changed, because the loop
	 * breaks after it.
	 */
	public void refreshCommentNum(JSONObject newObj) {
		if (mAllActivityData != null && mAllActivityData.length() > 0) {
			for (int i = 0; i < mAllActivityData.length(); i++) {
				JSONObject obj = mAllActivityData.optJSONObject(i);
				if (obj != null && obj.has("activityId")) {

					if (obj.optString("activityId").equalsIgnoreCase(
							newObj.optString("activityId"))) {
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

		if (mMyActivityData != null && mMyActivityData.length() > 0) {
			for (int i = 0; i < mMyActivityData.length(); i++) {
				JSONObject obj = mMyActivityData.optJSONObject(i);
				if (obj != null && obj.has("activityId")) {

					if (obj.optString("activityId").equalsIgnoreCase(
							newObj.optString("activityId"))) {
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

						// When the updated activity belongs to the current customer, the whole
						// right list is reloaded as well as updated in place.
						if (obj.optString("customerId").equals(
								DataLoader.getInstance().getCustomerId(this))) {
							mRightListView.startRefresh();
						}
						break;
					}
				}
			}
		}
	}

	@Override
	public void onBtnAddClick(View v) {
		super.onBtnAddClick(v);
		// The request code is matched in onActivityResult, which refreshes the left list after a
		// successful publish.
		startActivityForResult(new Intent(this,
				NeighborhoodPublishActivity.class),
				Configs.REQUESTCODE_PublicActivity);
	}

	@Override
	public String[] getTabBarNames(String[] tabNames) {
		// The passed names are ignored and the tab titles always come from the
		// neighborhood_tab_name array.
		return getResources().getStringArray(R.array.neighborhood_tab_name);
	}

	@Override
	public void LeftListViewRefresh() {
		mLeftIsRefresh = true;
		// A refresh replaces the list, even after a load-more that got no answer.
		mIsAllRemore = false;
		loadAllActivityData("", 1, null, null);
	}

	@Override
	public void LeftListViewRemore() {
		mLeftIsRefresh = true;
		mIsAllRemore = true;
		// The first and last activityId bound the page already shown. With an empty list there is
		// nothing to page from, so the indicator is closed at once.
		if (mAllActivityData != null && mAllActivityData.length() > 0) {
			loadAllActivityData("", -1, mAllActivityData.optJSONObject(0)
					.optString("activityId"), mAllActivityData.optJSONObject(
					mAllActivityData.length() - 1).optString("activityId"));
		} else {
			mLeftListView.onRemoreComplete();
		}
	}

	public void startActivityDetail(CommentType type, String activityData) {
		Intent intent = new Intent(this, HelpLLyDetailsActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("data", activityData);
		startActivity(intent);
	}

	@Override
	public void LeftListViewItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAllActivityData != null && mAllActivityData.length() > 0) {
			startActivityDetail(CommentType.Type_Lly,
					mAllActivityData.optJSONObject(position - 1).toString());
		}
	}

	@Override
	public void RightListViewRefresh() {
		mRightIsRefresh = true;
		mIsMyRemore = false;
		loadMyActivityData(DataLoader.getInstance().getCustomerId(this), 1,
				null, null);
	}

	@Override
	public void OnTabSelected(int position) {
		super.OnTabSelected(position);
		switch (position) {
		case 0:
			if (mAllActivityData == null) {
				mLeftListView.startRefresh();
			}
			break;
		case 1:
			if (mMyActivityData == null) {
				mRightListView.startRefresh();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Mirrors LeftListViewRemore for the right list, sending the current customer id.
	 */
	@Override
	public void RightListViewRemore() {
		mRightIsRefresh = true;
		mIsMyRemore = true;
		if (mMyActivityData != null && mMyActivityData.length() > 0) {
			loadMyActivityData(DataLoader.getInstance().getCustomerId(this),
					-1, mMyActivityData.optJSONObject(0).optString("activityId"),
					mMyActivityData.optJSONObject(mMyActivityData.length() - 1)
							.optString("activityId"));
		} else {
			mRightListView.onRemoreComplete();
		}
	}

	@Override
	public void RightListViewItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		mRightIsRefresh = true;
		startActivityDetail(CommentType.Type_Lly, mMyActivityData
				.optJSONObject(position - 1).toString());
	}

	@Override
	public BaseAdapter getRightListAdapter(BaseAdapter adapter) {
		return new ContentAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled. A new row comes from ListViewCell and is found again through
				// the view's tag, so setData only refreshes the row's content.
				if (convertView == null) {
					convertView = new ListViewCell(
							NeighborhoodAppointmentActivity.this,
							ListViewCell.NEIGHBORHOODAPPOINTMENT)
							.getView();
				}
				ListViewCell cell = (ListViewCell) convertView.getTag();
				cell.setData(position, mMyActivityData.optJSONObject(position));
				return convertView;
			}

			@Override
			public int getCount() {
				// Counting zero while the data is null keeps getView from being called before the
				// first load.
				return mMyActivityData == null ? 0 : mMyActivityData.length();
			}

		};
	}

	@Override
	public BaseAdapter getLeftListAdapter(BaseAdapter adapter) {
		return new ContentAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ListViewCell(
							NeighborhoodAppointmentActivity.this,
							ListViewCell.NEIGHBORHOODAPPOINTMENT)
							.getView();
				}
				ListViewCell cell = (ListViewCell) convertView.getTag();
				cell.setData(position, mAllActivityData.optJSONObject(position));
				return convertView;
			}

			@Override
			public int getCount() {
				return mAllActivityData == null ? 0 : mAllActivityData.length();
			}

		};
	}

	@Override
	public void taskFinished(TaskType type, final Object result,
			boolean isHistory) {

		// Both indicators are closed on any finished task, not only the one whose flag was set,
		// because the flags are not checked against the task type.
		super.taskFinished(type, result, isHistory);

		if (mLeftIsRefresh) {
			mLeftIsRefresh = false;
			mLeftListView.complete();
		}

		if (mRightIsRefresh) {
			mRightIsRefresh = false;
			mRightListView.complete();
		}

		if (result != null) {
			// On an Error the message is shown and the lists keep their current data; the
			// load-more flags stay as they are until the next refresh clears them.
			if (result instanceof Error) {
				Toast.makeText(this, ((Error) result).getMessage(),
						Toast.LENGTH_SHORT).show();
				return;
			}

			JSONObject obj = (JSONObject) result;

			switch (type) {
			case TaskOrMethod_ActivityAllList:
				// 左边数据
				if (obj != null && obj.has("items")) {

					final JSONArray tempArr = obj.optJSONArray("items");

					// 判断是不是有更多数据
					if (tempArr != null && tempArr.length() == mPageSize) {
						mLeftListView.setRemoreable(true);
					} else {
						mLeftListView.setRemoreable(false);
					}

					if (mIsAllRemore) {
						mIsAllRemore = false;
						// An empty load-more answer disables load-more, shows the no-data notice
						// and leaves the current list untouched, since break skips the merge.
						if (tempArr == null || tempArr.length() == 0) {
							mLeftListView.setRemoreable(false);
							Toast.makeText(this,
									getResources().getString(R.string.data_null),
									Toast.LENGTH_SHORT).show();
							break;
						}
						// Only the new page has emoji replaced, because items already in the list
						// were replaced when they first arrived.
						EmojiUtils.replaceEmoji(tempArr);
						mAllActivityData = DataLoader.getInstance()
								.joinJSONArray(mAllActivityData, tempArr);
					} else {
						// A fresh load replaces the list with the answer's items array as it
						// stands.
						mAllActivityData = obj.optJSONArray("items");
						EmojiUtils.replaceEmoji(mAllActivityData);
					}

					// The result, whether merged or fresh, is rebuilt by Utils.getFiltrData using
					// the isDelete key before the adapter is told about it.
					mAllActivityData = Utils.getFiltrData(mAllActivityData,
							"isDelete");

					if (mLeftAdapter != null) {
						mLeftAdapter.notifyDataSetChanged();
					}
				}

				break;

			case TaskOrMethod_ActivityMyList:
				// 自己的数据
				if (obj != null && obj.has("items")) {
					// Same flow as the left case, applied to mMyActivityData and the right list.
					final JSONArray tempArr1 = obj.optJSONArray("items");
					// 判断是不是有更多数据
					if (tempArr1 != null && tempArr1.length() == mPageSize) {
						mRightListView.setRemoreable(true);
					} else {
						mRightListView.setRemoreable(false);
					}

					if (mIsMyRemore) {
						mIsMyRemore = false;
						if (tempArr1 == null || tempArr1.length() == 0) {
							mRightListView.setRemoreable(false);
							Toast.makeText(this,
									getResources().getString(R.string.data_null),
									Toast.LENGTH_SHORT).show();
							break;
						}
						EmojiUtils.replaceEmoji(tempArr1);
						mMyActivityData = DataLoader.getInstance()
								.joinJSONArray(mMyActivityData, tempArr1);
					} else {
						mMyActivityData = obj.optJSONArray("items");
						EmojiUtils.replaceEmoji(mMyActivityData);
					}

					mMyActivityData = Utils.getFiltrData(mMyActivityData,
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Configs.REQUESTCODE_PublicActivity:
			// 发布成功后刷新左边列表
			if (resultCode == RESULT_OK) {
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
		((LLSHApplication) this.getApplication()).removeActivity(this);
		// Unregistering the handler stops EventManager events from reaching this destroyed screen.
		EventManager.getInstance().removeHandlerListenner(mHandler);

		// Both list tasks are closed so that their answers are not delivered after destruction.
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_ActivityAllList);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_ActivityMyList);
	}
}
