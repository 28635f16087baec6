/*
 * Shows a pull-to-refresh list of handbook entries for the current community and opens a tapped
 * entry's URL in a web view. Each refresh asks DataLoader for TaskOrMethod_HandbookList with the
 * stored commId, and the answer comes back through taskFinished. That callback swaps in the
 * returned items array as mDataArr, which the adapter and the click handler both read. The screen
 * title comes from the launching intent's "title" extra and is passed on to the web view.
 */
package com.ralrerio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 物业指南
 *
 */
public class PropertyGuideActivity extends BaseActivity{

	/**
	 * List widget; it is created in initListView and also used by taskFinished to end the refresh.
	 */
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Kept so that taskFinished can call notifyDataSetChanged after it replaces mDataArr.
	 */
	private ContentAdapter mListViewAdapter;
	/**
	 * Stays null until the first successful handbook response, and is replaced as a whole on each
	 * later one.
	 */
	private JSONArray mDataArr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication)getApplication()).addActivity(this);
		setContentView(R.layout.activity_propertyguide);
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.navbar_top_titleview)).setText(getIntent().getStringExtra("title"));
		initListView();
	}
	
	private void initListView(){
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pullto_listview);
		// Each pull asks again with the same commId, so every reply replaces the list rather than
		// adding to it.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_HandbookList, args, PropertyGuideActivity.this);
			}
		});
		mPullToRefreshListView.setAdapter (mListViewAdapter = new ContentAdapter(){
			@Override
			public int getCount() {
				// A null array and an empty array both give zero rows, so getView is never called
				// before data arrives.
				return (mDataArr == null || mDataArr.length() <= 0)?0:mDataArr.length();
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					// A fresh cell is made only when there is no recycled view; the getTag cast
					// below relies on the cell's view carrying its ReusableCell as tag.
					convertView = new ReusableCell(PropertyGuideActivity.this,ReusableCell.PAGE_PropertyGuide).getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				}
				((ReusableCell)convertView.getTag()).setData(mDataArr.optJSONObject(position));
				return convertView;
			}
		});
		mPullToRefreshListView.setRemoreable(false);
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The array index is one less than the clicked position, so position 1 opens the
				// first entry. Position 0 yields null from optJSONObject and nothing happens.
				JSONObject item = mDataArr.optJSONObject(position-1);
				if(item != null){
					Intent intent = new Intent(PropertyGuideActivity.this,WebViewActivity.class);
					intent.putExtra("title", getIntent().getStringExtra("title"));
					intent.putExtra("url", item.optString("openUrl"));
					startActivity(intent);
				}
			}
		});
		// Called only after the listener and adapter are attached, so a refresh it starts has both
		// in place.
		mPullToRefreshListView.startRefresh();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication)getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType task, Object data, boolean isHistory) {
		super.taskFinished(task, data, isHistory);
		// Runs before the result is examined, so the refresh also ends on errors and on null data.
		mPullToRefreshListView.complete();
		if(data != null){
			if(data instanceof Error)
				Toast.makeText(this, ((Error)data).getMessage(), Toast.LENGTH_SHORT).show();
			else{
				switch(task){
				case TaskOrMethod_HandbookList:{
					if(data instanceof JSONObject){
						JSONObject item = (JSONObject)data;
						// A reply without "items" keeps the previous array, but the adapter is
						// still told to redraw.
						if(item != null && item.has("items")){
							mDataArr = item.optJSONArray("items");
						}
						if(mListViewAdapter != null)
							mListViewAdapter.notifyDataSetChanged();
					}
				}break;
				}
			}
		}
	}
}
