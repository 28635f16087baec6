/*
 * Shows the merchant categories for the current community and opens a shop list for the tapped
 * category. A refresh sends a categories request with the stored commId through the DataLoader
 * singleton. taskFinished stores the returned items array in mServiceArr, which the adapter reads
 * for its row count and row data. The activity registers with the application on create, and on
 * destroy it unregisters and closes the categories task.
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
import org.json.JSONObject;

public class NearServiceActivity extends ListViewActivity {

	private JSONArray mServiceArr;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication)getApplication()).addActivity(this);
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title)).setText(getString(R.string.near_service));
		// Only one page of categories is loaded, so load-more is turned off.
		mListView.setRemoreable(false);
		mListView.startRefresh();
	}

	@Override
	public void setTitle(TextView titleView) {
		titleView.setText(getString(R.string.near_service));
	}

	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter() {
			
			@Override
			public int getCount() {
				// Reports zero rows until the first response arrives, so the list can be drawn
				// before any data exists.
				return (mServiceArr == null)?0:mServiceArr.length();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					convertView = new ListViewCell(NearServiceActivity.this,
							ListViewCell.NEAR_SERVICE).getView();
				}

				((ListViewCell) convertView.getTag()).setData(position,
						mServiceArr.optJSONObject(position));

				return convertView;
			}
			
		};
	}

	@Override
	public void OnRefreshListener() {
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_MerchantCategories, param, this);
	}

	@Override
	public void OnRemoreListener() {

	}

	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view,
			int position, long id) {
		Intent intent = new Intent(NearServiceActivity.this, NearShopListActivity.class);
		// The clicked position is one ahead of the array index: position 1 reads item 0.
		intent.putExtra("title", mServiceArr.optJSONObject(position - 1).optString("categoryName"));
		intent.putExtra("categoryId", mServiceArr.optJSONObject(position - 1).optString("categoryId"));
		startActivity(intent);
	}

	@Override
	public void taskFinished(TaskType taskType, Object obj, boolean isSync) {
		super.taskFinished(taskType, obj, isSync);
		// Ends the refresh before the result is checked, so it also stops when the request fails.
		mListView.complete();
		if (obj != null) {
			if (obj instanceof Error) {
				Toast.makeText(this, ((Error) obj).getMessage(),
						Toast.LENGTH_SHORT).show();
				return;
			}
			switch (taskType) {
			case TaskOrMethod_MerchantCategories:
				JSONObject json = (JSONObject) obj;
				// A response without items leaves the current list unchanged.
				if (json != null && json.has("items")) {
					mServiceArr = json.optJSONArray("items");
					mListAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication)getApplication()).removeActivity(this);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_MerchantCategories);
	}
}
