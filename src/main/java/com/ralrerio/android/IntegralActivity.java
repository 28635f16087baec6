/*
 * Shows the user's points balance in a list header and a paged list of points records fetched
 * through DataLoader's points-list task. Pull-to-refresh and load-more arrive from
 * ListViewActivity in OnRefreshListener and OnRemoreListener, which both start the same task.
 * taskFinished then replaces or appends to mIntegralDatas, depending on the mIsRemore flag set
 * just before a load-more request. The adapter reads mIntegralDatas directly, so each change to it
 * is followed by notifyDataSetChanged.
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
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 积分总览
 * 
 */
public class IntegralActivity extends ListViewActivity {
	/**
	 * Rows currently shown; null until the first successful response, which the adapter counts as
	 * zero rows.
	 */
	private JSONArray mIntegralDatas;
	/**
	 * Sent as the page length with load-more requests, and compared with each response's item
	 * count to decide whether more pages may exist.
	 */
	private int mPageSize = 20;
	/**
	 * True only between a load-more request and its response, so that taskFinished appends rather
	 * than replaces.
	 */
	private boolean mIsRemore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		mListView.addHeaderView(ViewGroup.inflate(this,
				R.layout.activity_integral, null));
		((TextView) findViewById(R.id.surplus_integral)).setText(String.format(
				getString(R.string.integral_surplus_integral), DataLoader
						.getInstance().getUsetInfoKey("totalPoints")));
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		final TextView rightTextBtn = (TextView) findViewById(R.id.navbar_top_textview_right3);
		rightTextBtn.setText(getString(R.string.integral_explain));
		rightTextBtn.setVisibility(View.VISIBLE);
		rightTextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntegralActivity.this,
						WebViewActivity.class);
				intent.putExtra("url",
						Configs.htmlUrl_PointUrl);
				intent.putExtra("title", rightTextBtn.getText().toString());
				startActivity(intent);
			}
		});
		mListView.startRefresh();
	}

	@Override
	public void setTitle(TextView titleView) {
		titleView.setText(getString(R.string.my_integral));
	}

	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ListViewCell(IntegralActivity.this,
							ListViewCell.MY_INTEGRAL).getView();
				}
				// Relies on the view from ListViewCell.getView carrying its ListViewCell as the
				// tag, so reused rows can be cast back.
				ListViewCell cell = (ListViewCell) convertView.getTag();
				cell.setData(position,
						mIntegralDatas.optJSONObject(position));
				return convertView;
			}

			@Override
			public int getCount() {
				return mIntegralDatas == null ? 0 : mIntegralDatas.length();
			}

		};
	}

	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view,
			int position, long id) {
	}

	@Override
	public void OnRefreshListener() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// A refresh sends an empty maxTime and pageSize, unlike loadListData, which sends a cursor
		// and mPageSize.
		params.put("maxTime", "");
		params.put("pageSize", "");
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_PointsList, params, this);
	}

	@Override
	public void OnRemoreListener() {
		if (mIntegralDatas != null && mIntegralDatas.length() > 0) {
			mIsRemore = true;
			// The cursor is the createTime of the last row shown; optString yields an empty string
			// if that field is missing.
			String stamp = mIntegralDatas.optJSONObject(
					mIntegralDatas.length() - 1).optString("createTime");
			loadListData(stamp);
		}

	}

	private void loadListData(String maxTime) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("maxTime", maxTime);
		params.put("pageSize", mPageSize);
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_PointsList, params, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
		// Closes any pending points-list task as the screen goes away.
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_PointsList);
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// Called before any checks, so the list leaves its loading state on every outcome.
		mListView.complete();
		// A failed page also ends the load-more, so that the next refresh replaces the list.
		if (result == null || result instanceof Error) {
			mIsRemore = false;
		}
		if (result == null) {
			return;
		}
		if (result instanceof Error) {
			Toast.makeText(IntegralActivity.this, ((Error) result).getMessage(),
					Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject obj = (JSONObject) result;
		JSONArray tempArr;
		switch (type) {
		case TaskOrMethod_PointsList:
			if (obj == null || (!obj.has("items"))) {
				return;
			}
			tempArr = obj.optJSONArray("items");
			// A full page means more may follow: with mPageSize 20, a response of 20 items keeps
			// load-more on, while 7 items turn it off.
			if (tempArr != null && tempArr.length() == mPageSize) {
				mListView.setRemoreable(true);
			} else {
				mListView.setRemoreable(false);
			}
			if (mIsRemore) {
				mIsRemore = false;
				// An empty next page ends paging and leaves the current list and adapter
				// untouched.
				if (tempArr == null || tempArr.length() == 0) {
					mListView.setRemoreable(false);
					Toast.makeText(this,
							getResources().getString(R.string.data_null),
							Toast.LENGTH_SHORT).show();
					return;
				}
				mIntegralDatas = DataLoader.getInstance().joinJSONArray(
						mIntegralDatas, tempArr);
			} else {
				// On refresh the list is replaced; a missing or non-array "items" value leaves it
				// null, which shows as empty.
				mIntegralDatas = obj.optJSONArray("items");
			}
			if (mListAdapter != null) {
				mListAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}
}
