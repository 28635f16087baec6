/*
 * Shows a paged list of merchants for the category and title passed in the launching intent,
 * fetched through DataLoader's merchant-list task. onCreate starts a pull refresh, and the refresh
 * listener requests the first page. Load-more requests the next page, starting from the last shown
 * item's createTime. taskFinished either replaces or appends to mNearShopArr, which the adapter
 * reads directly, and the mIsRemore flag tells it which request the answer belongs to.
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

public class NearShopListActivity extends ListViewActivity
{
	private JSONArray mNearShopArr;
	/**
	 * A reply with exactly this many items keeps load-more enabled; any other count turns it off.
	 * For example, 20 items leave it on and 13 turn it off.
	 */
	private int mPageSize = 20;
	/**
	 * Set only while a load-more request is outstanding, so that taskFinished appends the answer
	 * instead of replacing the list.
	 */
	private boolean mIsRemore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		((LLSHApplication)getApplication()).addActivity(this);
		mListView.startRefresh();
	}
	
	public void loadData(String maxTime)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();	
		params.put("commId", DataLoader.getInstance().getPropertyKey("commId"));
		params.put("categoryId", getIntent().getStringExtra("categoryId"));
		params.put("pageSize", mPageSize);
		// A refresh passes null, so no maxTime is sent and the first page is asked for.
		if (maxTime != null) 
		{
			params.put("maxTime", maxTime);
		}
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_MerchantList, params, this);
	}
	
	@Override
	public void setTitle(TextView titleView) 
	{
		titleView.setText(getIntent() == null ? "" : getIntent().getStringExtra("title"));
	}
	
	@Override
	public void getAdapter() 
	{				
		mListAdapter = new ContentAdapter()
		{
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) 
			{
				// A new cell is built only when there is no row to recycle; the cell object is
				// kept in the view's tag for reuse.
				if (convertView == null)
				{
					convertView = new ListViewCell(NearShopListActivity.this, ListViewCell.NEAR_SHOP_LIST).getView();
				}				
				((ListViewCell)convertView.getTag()).setData(position, mNearShopArr.optJSONObject(position));				
				return convertView;
			}
			
			@Override
			public int getCount() 
			{	
				return mNearShopArr == null ? 0: mNearShopArr.length();
			}
		};
	}
	
	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view,int position, long id) 
	{
		if (mNearShopArr != null && mNearShopArr.length() > 0)
		{
			Intent intent = new Intent(this, NearShopDetailActivity.class);
			// The click position is one past the array index here, so position 1 opens the first
			// merchant.
			intent.putExtra("merchantId", mNearShopArr.optJSONObject(position-1).optString("merchantId"));
			startActivity(intent);
		}
	}
	
	@Override
	public void OnRefreshListener() 
	{
		// A refresh replaces the list, even after a load-more that got no answer.
		mIsRemore = false;
		loadData(null);
	}
	
	@Override
	public void OnRemoreListener() 
	{
		if (mNearShopArr != null && mNearShopArr.length() > 0)
		{
			mIsRemore = true;
			// The last item's createTime becomes maxTime, so the next page continues from the end
			// of the current list.
			loadData(mNearShopArr.optJSONObject(mNearShopArr.length()-1).optString("createTime"));
		}
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) 
	{
		super.taskFinished(type, result, isHistory);
		
		// Called before any checks, so the list's loading state ends on errors and empty replies
		// too.
		mListView.complete();
		if (result != null)
		{
			if (result instanceof Error)
			{
				Toast.makeText(this, ((Error)result).getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				switch (type) 
				{
				case TaskOrMethod_MerchantList:
					JSONObject obj = (JSONObject) result;
					if (obj != null && obj.has("items"))
					{		
						JSONArray tempArr = obj.optJSONArray("items");
						if (tempArr != null && tempArr.length() == mPageSize)
						{
							mListView.setRemoreable(true);
						}
						else
						{
							mListView.setRemoreable(false);
						}
						
						// The flag is cleared as soon as the answer arrives, so the next reply is
						// again treated as a refresh unless a new load-more sets it.
						if (mIsRemore == true) 
						{
							mIsRemore = false;
							if (tempArr != null && tempArr.length() != 0) 
							{
								mNearShopArr = DataLoader.getInstance().joinJSONArray(mNearShopArr, tempArr);
							}
							else
							{
								// An empty load-more keeps the current items, stops further
								// load-more and returns without notifying the adapter.
								mListView.setRemoreable(false);
								Toast.makeText(this, getResources().getString(R.string.data_null), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else
						{
							mNearShopArr = obj.optJSONArray("items");
						}
						
						if (mListAdapter != null)
						{
							mListAdapter.notifyDataSetChanged();
						}
						if (mNearShopArr.length() == 0)
						{
							Toast.makeText(this, getString(R.string.near_no_shop), Toast.LENGTH_SHORT).show();
						}
						return;
					}
					break;

				default:
					break;
				}
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		((LLSHApplication)getApplication()).removeActivity(this);
		// Closes the merchant-list task started by loadData when the screen is destroyed.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_MerchantList);
	}
	
}
