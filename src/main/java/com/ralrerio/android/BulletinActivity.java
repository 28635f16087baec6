/*
 * Shows a paged list of bulletins fetched through DataLoader and opens a tapped one in
 * WebViewActivity. Creation starts a pull-to-refresh, and its listener requests the first page
 * with no maxTime. Scrolling to the end requests the next page, keyed on the last item's
 * publishTime. Results come back in taskFinished, which either replaces or appends to mBulletinArr
 * depending on mIsRemore, then redraws through the adapter built in getAdapter.
 */
package com.ralrerio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.layout.ListViewCell;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinActivity extends ListViewActivity {

	private JSONArray mBulletinArr;
	/**
	 * Sent as pageSize and compared with each returned page's length; only a page of exactly this
	 * many items keeps load-more enabled.
	 */
	private int mPageSize = 20;
	/**
	 * Set only by OnRemoreListener and cleared in taskFinished; while it is true, the next list
	 * result is appended instead of replacing the list.
	 */
	private boolean mIsRemore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		// Triggers OnRefreshListener, so the first page loads without a separate call here.
		mListView.startRefresh();
	}

	@Override
	public void setTitle(TextView titleView) {
		titleView.setText(getString(R.string.bulletin));
	}

	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// The cell object is stored as the view's tag, which the binding below reads
					// back when a row is recycled.
					convertView = new ListViewCell(BulletinActivity.this, ListViewCell.BULLETIN).getView();
				}
				((ListViewCell) convertView.getTag()).setData(position, mBulletinArr.optJSONObject(position));
				return convertView;
			}

			@Override
			public int getCount() {
				// Reports zero rows until the first page arrives.
				return mBulletinArr == null ? 0 : mBulletinArr.length();
			}

		};
	}

	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view, int position, long id) {
		if (mBulletinArr != null && mBulletinArr.length() > 0) {
			Intent intent = new Intent(this, WebViewActivity.class);
			// Reads element position - 1, so clicked row 1 maps to array index 0; a missing
			// element gives null and the click is ignored.
			JSONObject itemObj = mBulletinArr.optJSONObject(position - 1);
			if (itemObj != null) {
				// Items with openUrl open that page directly; others pass contentId with
				// isBulletinDetail for the detail view.
				if (itemObj.has("openUrl")) {
					intent.putExtra("url", itemObj.optString("openUrl"));
					intent.putExtra("title", itemObj.optString("title"));
					startActivity(intent);
				} else {
					intent.putExtra("isBulletinDetail", true);
					intent.putExtra("contentId", itemObj.optString("contentId"));
					intent.putExtra("title", itemObj.optString("title"));
					startActivity(intent);
				}

				try {
					// The flag is set only on the in-memory JSON object, so a refresh that
					// replaces mBulletinArr drops it.
					itemObj.put("isRead", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void OnRefreshListener() {
		loadListData(null);
	}

	@Override
	public void OnRemoreListener() {
		if (mBulletinArr != null && mBulletinArr.length() > 0) {
			mIsRemore = true;
			// Uses the last loaded item's publishTime as maxTime so the request continues after
			// it; nothing happens while the list is empty.
			loadListData(mBulletinArr.optJSONObject(mBulletinArr.length() - 1).optString("publishTime"));
		}
	}

	public void loadListData(String maxTime) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("propertyId", DataLoader.getInstance().getPropertyKey("propertyId"));
		params.put("pageSize", mPageSize);
		// A null maxTime omits the key, which requests the newest page.
		if (maxTime != null)
			params.put("maxTime", maxTime);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ContentList, params, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
		// Closes tasks of both content types when the screen goes away.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_ContentList);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_ContentGet);
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		mListView.complete();
		removeDialog(DIALOG_LOADING);
		// A failed page also ends the load-more, so that the next refresh replaces the list.
		if (type == TaskType.TaskOrMethod_ContentList && (result == null || result instanceof Error)) {
			mIsRemore = false;
		}
		if (result != null) {
			if (result instanceof Error) {
				Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				JSONObject obj = (JSONObject) result;
				switch (type) {
				case TaskOrMethod_ContentList:
					if (obj != null && obj.has("items")) {
						JSONArray tempArr = obj.optJSONArray("items");
						// With the page size of 20, a page of 20 items enables load-more while a
						// page of 13 disables it.
						if (tempArr != null && tempArr.length() == mPageSize) {
							mListView.setRemoreable(true);
						} else {
							mListView.setRemoreable(false);
						}
						if (mIsRemore) {
							mIsRemore = false;
							// An empty extra page disables load-more, shows a message and breaks
							// before the redraw, leaving the list unchanged.
							if (tempArr == null || tempArr.length() == 0) {
								mListView.setRemoreable(false);
								Toast.makeText(this, getResources().getString(R.string.data_null), Toast.LENGTH_SHORT).show();
								break;
							} else {
								mBulletinArr = DataLoader.getInstance().joinJSONArray(mBulletinArr, tempArr);
							}
						} else {
							mBulletinArr = obj.optJSONArray("items");
						}
						if (mListAdapter != null) {
							mListAdapter.notifyDataSetChanged();
						}
					}
					break;
				case TaskOrMethod_ContentGet:
					if (obj != null && obj.has("item")) {
						JSONObject tempObj = obj.optJSONObject("item");
						// htmlContent takes priority over openUrl; an item with neither opens
						// nothing.
						if (tempObj.has("htmlContent")) {
							Intent intent = new Intent(this, WebViewActivity.class);
							intent.putExtra("textHtml", tempObj.optString("htmlContent"));
							intent.putExtra("title", tempObj.optString("title"));
							startActivity(intent);
						} else if (tempObj.has("openUrl")) {
							Intent intent = new Intent(this, WebViewActivity.class);
							intent.putExtra("url", tempObj.optString("openUrl"));
							startActivity(intent);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
