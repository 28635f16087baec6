/*
 * Shows a paged list of platform notifications fetched through the DataLoader singleton. A refresh
 * requests the first page with no maxTime. A load-more sends the createTime of the last held item
 * as maxTime. List and content-detail results arrive in taskFinished, where mIsRemore decides
 * whether a page replaces mMsgArr or is appended to it. Tapping an item passes it to DataLoader
 * and marks it read locally.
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

public class MyMessageActivity  extends ListViewActivity{
	private JSONArray mMsgArr;   // 消息列表
	/**
	 * Page size sent with every request; a reply with exactly this many items keeps load-more
	 * enabled.
	 */
	private int mPageSize = 20;
	/**
	 * Set only when a load-more starts and cleared in taskFinished; while true, the next list page
	 * is appended instead of replacing the list.
	 */
	private boolean mIsRemore = false;   // 是否页下拉加载标识
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    ((LLSHApplication) getApplication()).addActivity(this);
	    mListView.startRefresh();
	}
	
	@Override
	public void setTitle(TextView titleView) {
		titleView.setText(getString(R.string.my_news));
	}
	
	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new cell view is built only when no recycled view is offered; the view's tag
				// is then read back as its ListViewCell.
				if (convertView == null) {
					// 20005: 消息列表单元格类型
					convertView = new ListViewCell(MyMessageActivity.this, ListViewCell.MY_MESSAGE).getView();
				}
				ListViewCell cell = (ListViewCell) convertView.getTag();
				cell.setData(position, mMsgArr.optJSONObject(position));
				return convertView;
			}

			@Override
			public int getCount() {
				return mMsgArr == null ? 0 : mMsgArr.length();
			}
			
		};
	}
	
	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view, int position, long id) {
		if (mMsgArr == null || mMsgArr.length() == 0) return;
		// The list position is one ahead of the array index, so position 1 reads item 0; an
		// out-of-range index yields null and the tap is ignored.
		JSONObject tempObj = mMsgArr.optJSONObject(position-1);
		if (tempObj != null) {
			DataLoader.getInstance().onMessageType(this, tempObj);
			try {
				// The flag is set locally so that the redraw below shows the item as read without
				// a reload.
				tempObj.put("isRead", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.mListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void OnRefreshListener() {
		this.loadMsgData(null);
	}
	
	@Override
	public void OnRemoreListener() {
		if (mMsgArr != null && mMsgArr.length() > 0) {
			mIsRemore = true;
			// For example, with 20 items held, the 20th item's createTime becomes maxTime for the
			// next page.
			this.loadMsgData(mMsgArr.optJSONObject(mMsgArr.length() - 1).optString("createTime"));
		}
	}
	
	private void loadMsgData(String maxTime) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("pageSize", mPageSize);   
		if (maxTime != null) {
			params.put("maxTime", maxTime);
		}
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_PlatformNotifyList, params, this);
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    ((LLSHApplication) getApplication()).removeActivity(this);
	    // Asks DataLoader to close the list task when the screen goes away.
	    DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_PlatformNotifyList);
	}
	/*
	*任务回调：处理通知列表与内容详情的结果。
	*/
	@Override
	public void taskFinished(TaskType tag, Object object, boolean isHistory) {
		super.taskFinished(tag,object,isHistory);
		this.mListView.complete();
		this.removeDialogCustom();
		// A failed page also ends the load-more, so that the next refresh replaces the list.
		if (tag == TaskType.TaskOrMethod_PlatformNotifyList && (object == null || object instanceof Error)) {
			mIsRemore = false;
		}
		if (object == null) return;
		if (object instanceof Error) {
			Error error = (Error) object;
			Toast.makeText(this, error.getMessage(),Toast.LENGTH_SHORT).show();
		} else {
			JSONObject result = (JSONObject) object;
			switch (tag) {
			case TaskOrMethod_PlatformNotifyList:
				if (result != null && result.has("items")) {
					JSONArray tempArr = result.optJSONArray("items");
					// For example, 20 items keep load-more on, while 7 items turn it off.
					if (tempArr != null && tempArr.length() == mPageSize) {
						mListView.setRemoreable(true);
					} else {
						mListView.setRemoreable(false);
					}
					if (mIsRemore) {
						mIsRemore = false;
						// An empty load-more page leaves mMsgArr unchanged and disables further
						// loading.
						if (tempArr == null || tempArr.length() == 0) {
							mListView.setRemoreable(false);
							Toast.makeText(this, getResources().getString(R.string.data_null), Toast.LENGTH_SHORT).show();
							return;
						}	
						mMsgArr = DataLoader.getInstance().joinJSONArray(mMsgArr, tempArr);
					} else {
						// A refresh result replaces the whole list.
						mMsgArr = result.optJSONArray("items");
					}
					if (mListAdapter != null)
						this.mListAdapter.notifyDataSetChanged();
				}
				break;
			case TaskOrMethod_ContentGet:
				if (result != null && result.has("item")) {
					JSONObject tempObj = result.optJSONObject("item");
					// htmlContent is preferred over openUrl; with neither key present, nothing is
					// opened.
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
