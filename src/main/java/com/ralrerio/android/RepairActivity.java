/*
 * Shows a paged list of the user's repair and feedback records, with pull-to-refresh and
 * load-more. The "+" button opens a bottom dialog that starts PublishActivity for one of three
 * categories. A successful publish, or a cancelled repair, restarts the list refresh. Both list
 * requests share one reply path in taskFinished, and the mIsRemore flag decides there whether a
 * page is appended to mListData or replaces it.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.layout.BottomDialog;
import com.ralrerio.layout.ListViewCell;
import com.ralrerio.layout.emoji.EmojiUtils;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.PublicType;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 *  報修活動：有3種發表，個人報修，公共報修以及意見反饋
 */
@SuppressLint("HandlerLeak")
public class RepairActivity extends ListViewActivity {

	private JSONArray mListData; // 連表數據
	
	/**
	 * Also serves as the "more pages" test: a reply with exactly 20 items enables load-more, while
	 * 19 or fewer disables it.
	 */
	private int      mPageSize = 20; // 分頁加載數據，每頁20項
	/**
	 * Set just before a load-more request and cleared when its reply arrives or a refresh starts; it
	 * decides between appending and replacing.
	 */
	private boolean  mIsRemore = false;	//是否加載更多中 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((LLSHApplication)getApplication()).addActivity(this);
		
		findViewById(R.id.add).setVisibility(View.VISIBLE);
		mListView.startRefresh();
	}
	
	@Override
	public void onBtnAddClick(View v) {
		//點擊＋號，顯示底部選中框
		ArrayList<String> itemText = new ArrayList<String>();
		itemText.add(getString(R.string.family_repair));
		itemText.add(getString(R.string.public_repair));
		itemText.add(getString(R.string.repair_feedback));
		
		BottomDialog dialog = new BottomDialog(RepairActivity.this,itemText);
		dialog.show();
		dialog.setItemSelectListener(new BottomDialog.OnItemSelectListener() {
			
			@Override
			public void onItemClick(int position) {
				Intent intent = new Intent(RepairActivity.this, PublishActivity.class);
				//根據不同的index，賦以不同的類別，進入發表狀態
				switch (position) {
				// Category codes sent to the publish screen: family repair is "2", public repair
				// is "1", feedback is "3". Feedback alone uses Type_Feedback. All three share one
				// request code, so onActivityResult treats them alike.
				case 0:
					intent.putExtra("type", PublicType.Type_Repairs);
					intent.putExtra("category", "2");
					startActivityForResult(intent, Configs.REQUESTCODE_RepairAdd);
					break;
				case 1:
					intent.putExtra("type", PublicType.Type_Repairs);
					intent.putExtra("category", "1");
					startActivityForResult(intent, Configs.REQUESTCODE_RepairAdd);
					break;
				case 2:
					intent.putExtra("type", PublicType.Type_Feedback);
					intent.putExtra("category", "3");
					startActivityForResult(intent, Configs.REQUESTCODE_RepairAdd);
					break;

				default:
					break;
				}
			}
		});
	}
	
	@Override
	public void setTitle(TextView titleView) {
		titleView.setText(getIntent().getStringExtra("title"));
	}
	
	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled. The cast of getTag to ListViewCell needs every row view, new
				// or reused, to carry its ListViewCell as its tag.
				if(convertView == null) {
					convertView = new ListViewCell(RepairActivity.this,ListViewCell.REPAIR).getView();
				}
				((ListViewCell)convertView.getTag()).setData(position,mListData.optJSONObject(position));
				
				return convertView;
			}
			
			@Override
			public int getCount() {
				// Before the first reply arrives mListData is null, so the list shows no rows.
				return (mListData == null)?0:mListData.length();
			}
		};
	}
	
	//取消報修
	public void cancel(String serviceId) {
		showDialogCustom(DIALOG_LOADING);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("serviceId",serviceId);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_RepairCancel, params, this);
	}
	
	//點擊查看詳情
	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view,int position, long id) {
		if(mListData == null || mListData.length() <=0) return;
		
		boolean isFeedBack = false;
		// The clicked position is one ahead of the data index, so row 1 reads mListData index 0. A
		// row without a category is not treated as feedback.
		JSONObject obj = mListData.optJSONObject(position-1);
		if(obj != null && obj.has("category")){
			if (obj.optString("category").equalsIgnoreCase("3")) {
				isFeedBack = true;
			}else{
				isFeedBack = false;
			}
		}
		
		// Tab 0 is passed when opening details from a list click.
		startDetailActivity(position-1, 0, isFeedBack);
	}
	
	public void startDetailActivity(int position,int tab,boolean isFeedBack) {
		Intent intent = new Intent(this, RepairDetailActivity.class);
		// Precondition: position must be a valid index into mListData, because the row is read
		// here and again for its status.
		intent.putExtra("itemData", mListData.optJSONObject(position).toString());
		intent.putExtra("tab",tab);
		intent.putExtra("status", mListData.optJSONObject(position).optString("status"));
		intent.putExtra("isFeedBack", isFeedBack);
		startActivity(intent);
	}

	/**
	 *  下拉刷新 ：刷新，沒有加載更多
	 */
	@Override
	public void OnRefreshListener() {
		mIsRemore = false;
		loadListData(null);
	} 
	
	/**
	 *  上拉加載更多 
	 */
	@Override
	public void OnRemoreListener() {
		if(mListData != null && mListData.length() > 0) {
			mIsRemore = true;
			// The last loaded row's createTime acts as the cursor. The server is asked for the
			// page after it.
			loadListData(mListData.optJSONObject(mListData.length()-1).optString("createTime"));//根據創建時間取下一頁數據
		}
	}

	/**
	 *  獲取表格數據
	 */
	private void loadListData(String maxTime) {
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("propertyId",DataLoader.getInstance().getPropertyKey("propertyId"));  
		params.put("pageSize", mPageSize);
		// A null maxTime leaves the cursor out, which requests the first page. Refresh uses this
		// path.
		if(maxTime != null) params.put("maxTime", maxTime);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_RepairList, params, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case Configs.REQUESTCODE_RepairAdd:   // 報修
			if(resultCode == RESULT_OK && mListView != null) {
				// The flag always ends up false here. When it is already false it is first set
				// true, so the setter is called with a change either way. Then the list reloads to
				// show the new entry.
				if(!mListView.isStackFromBottom()) mListView.setStackFromBottom(true);
				mListView.setStackFromBottom(false);
				mListView.startRefresh();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		((LLSHApplication)getApplication()).removeActivity(this);
		// Ends any pending list or cancel task of the two types this activity starts.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_RepairList);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_RepairCancel);
	}
	
	// 回調
	@Override
	public void taskFinished(TaskType type,Object result,boolean isHistory) {
		super.taskFinished(type,result,isHistory);
		// Every reply, success or error, closes the loading dialog and ends the list's refresh or
		// load-more state.
		removeDialog(DIALOG_LOADING);
		mListView.complete();
		if(result != null) {
			if (result instanceof Error) {
				Toast.makeText(this, ((Error)result).getMessage(),Toast.LENGTH_SHORT).show();
			}else {
				switch (type) {
				case TaskOrMethod_RepairList: {
					JSONObject obj = (JSONObject)result;
					if(obj != null && obj.has("items")) {
						
						JSONArray tempArr = obj.optJSONArray("items");
						// Example with a page size of 20: 20 items means another page may exist,
						// so load-more stays on. 7 items, or no array, means this was the last
						// page.
						if(tempArr != null && tempArr.length() == mPageSize) {
							mListView.setRemoreable(true);
						}else {
							mListView.setRemoreable(false);
						}
						
						// Only the new page is converted: a second pass would escape the tags of
						// rows already converted.
						EmojiUtils.replaceEmoji(tempArr);
						if(mIsRemore) {
							mIsRemore = false;
							// An empty load-more page turns load-more off, shows a toast, and
							// leaves through break without notifying the adapter.
							if(tempArr == null || tempArr.length() == 0) {
								mListView.setRemoreable(false);
								Toast.makeText(this, getResources().getString(R.string.data_null),Toast.LENGTH_SHORT).show();
								break;
							}else {
								// The new page is added after the rows already held.
								mListData = DataLoader.getInstance().joinJSONArray(mListData,tempArr);
							}
						}else {
							// On refresh this is the same array converted above, and it replaces
							// all earlier rows.
							mListData = obj.optJSONArray("items"); //下拉刷新不加載更多
						}
						if(mListAdapter != null) mListAdapter.notifyDataSetChanged();
					}
				}
					break;
				case TaskOrMethod_RepairCancel: // 取消報修
					// After a successful cancel the list is reloaded so the row shows its new
					// state.
					mListView.startRefresh();
					break;

				default:
					break;
				}
			}
		}
	}
}
