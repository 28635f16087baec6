/*
 * Shows a two-tab bill screen: the left tab lists unpaid bills and lets the user tick some and pay
 * them, and the right tab lists paid history. Each list asks DataLoader for a page of bills, and
 * the answer comes back through taskFinished. dealBill then merges the page into mUnPaidArr or
 * mHistoryArr and puts a header row before each run of bills whose billDate shares its first six
 * characters. mSelect holds one flag per row of mUnPaidArr, header rows included, so the adapter,
 * the pay button and getTotal can use one index for both. The pay button packs the ticked bills
 * into an order request, and its reply opens a payment page in WebViewActivity.
 */
package com.ralrerio.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.layout.ListViewCell;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyActivity extends TabBarActivity
{

	/**
	 * Kept in a field so that onDestroy can unregister the same Handler instance from
	 * EventManager.
	 */
	private Handler mHandler;
	
	/**
	 * Set when a bill-list request starts and cleared in taskFinished, which then ends the left
	 * list's refresh animation.
	 */
	private boolean mIsLeftListLoad;

	private boolean mIsRightListLoad;

	/**
	 * Unpaid bills as built by dealBill: header objects holding only "dateItem", mixed in among
	 * the bill objects.
	 */
	private JSONArray mUnPaidArr;

	private JSONArray mHistoryArr;

	private ContentAdapter mHistoryAdapter;

	private UnPaidAdapter mUnPaidAdapter;
	
	/**
	 * Tick flags with the same indexes as mUnPaidArr. It is refilled with false on each non-empty
	 * refresh and padded with false on each load-more.
	 */
	private ArrayList<Boolean> mSelect = new ArrayList<Boolean>();
	
	/**
	 * Tells taskFinished whether the next bill-list reply is added to the end of the list or
	 * replaces it.
	 */
	private boolean mIsLeftRemore = false;
	
	private boolean mIsRightRemore = false;
	
	/**
	 * Page size sent to the server. A reply with exactly this many rows is the only case that
	 * keeps load-more enabled.
	 */
	private int mPageSize = 20;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		initView();
		// Registers a Handler with EventManager. Message 18 restarts the refresh of both lists,
		// and every other message is ignored.
		EventManager.getInstance().setHandlerListenner(mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 18:
					mLeftListView.startRefresh();
					mRightListView.startRefresh();
					break;
				default:
					break;
				}
			}
		});
	}

	public void initView()
	{
		// Load-more stays off until taskFinished sees a full first page.
		mLeftListView.setRemoreable(false);
		findViewById(R.id.add).setVisibility(View.GONE);
		findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
		mBootomLayout.addView(ViewGroup.inflate(this,
				R.layout.property_pay_bootom_layout, null));
		// Builds the order from the ticked rows. It returns silently when nothing is loaded and
		// shows a toast when nothing is ticked.
		mBootomLayout.findViewById(R.id.property_pay_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mSelect == null || mSelect.size() <= 0)
				{
					return;
				}
				if(mUnPaidArr == null || mUnPaidArr.length() <= 0)
				{
					return;
				}
				// The ticked rows are counted first, so the loop below knows which bill is the
				// last one and leaves off its trailing comma.
				int count = 0;
				for(int i = 0; i< mSelect.size(); i++)
				{
					if(mSelect.get(i))
					{
						count++;
					}
				}
				if( count <= 0)
				{
					Toast.makeText(PropertyActivity.this, getString(R.string.property_please_select), Toast.LENGTH_SHORT).show();
					return;
				}
				// Each bill becomes billId@###name@###billingAmount@###1, and the bills are joined
				// by commas. With two ticks this gives
				// "A@###N1@###10.00@###1,B@###N2@###5.00@###1".
				String orderItem = "";
				// number of selected bills already appended
				int added = 0;
				for(int i = 0; i< mSelect.size(); i++)
				{
					if(mSelect.get(i))
					{
						JSONObject json = mUnPaidArr.optJSONObject(i);
						orderItem += json.optString("billId") + "@###";
						orderItem += json.optString("name") + "@###";
						orderItem += json.optString("billingAmount") + "@###";
						added++;
						if(added < count)
						{
							orderItem += "1,";
						}
						else
						{
							orderItem += "1";
						}
					}
				}
				loadPayData(orderItem,null);
			}
		});
		((TextView) mBootomLayout.findViewById(R.id.property_total))
				.setText(String.format(getResources().getString(
						R.string.property_total), "0"));
		// Opens on the unpaid tab and starts its first load at once.
		mTabBarView.selectItem(0);
		mLeftListView.startRefresh();
	}

	public void onBtnEditClick(View v)
	{
		setEdit(true);
	}

	public void onCancelClick(View v)
	{
		setEdit(false);
	}

	/**
	 * Turning edit mode on is ignored while there are no unpaid rows, but turning it off always
	 * works. The adapter's flag is what OnTabSelected reads later to restore these views.
	 */
	public void setEdit(boolean bool)
	{
		if(bool && (mUnPaidArr == null  || mUnPaidArr.length() <= 0))
		{
			return;
		}
		findViewById(R.id.navbar_top_textview_right2).setVisibility(
				bool ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_edit).setVisibility(
				bool ? View.GONE : View.VISIBLE);
		mBootomLayout.setVisibility(bool ? View.VISIBLE : View.GONE);
		mUnPaidAdapter.setEdit(bool);
	}
	
	@Override
	public void OnTabSelected(int position)
	{
		super.OnTabSelected(position);
		// Tab 0 restores the edit controls from the adapter's saved flag, so edit mode survives a
		// switch to the other tab and back.
		if(position == 0)
		{
			boolean bool = mUnPaidAdapter.getIsEdit();
			findViewById(R.id.navbar_top_textview_right2).setVisibility(
					bool ? View.VISIBLE : View.GONE);
			findViewById(R.id.btn_edit).setVisibility(
					bool ? View.GONE : View.VISIBLE);
			mBootomLayout.setVisibility(bool ? View.VISIBLE : View.GONE);
		}
		else if(position == 1)
		{
			// History loads only the first time its tab is opened. After that it changes only by
			// pull-to-refresh, load-more or message 18.
			if(mHistoryArr == null)
			{
				mRightListView.startRefresh();
			}
			findViewById(R.id.btn_edit).setVisibility(View.GONE);
			findViewById(R.id.navbar_top_textview_right2).setVisibility(View.GONE);
			mBootomLayout.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public BaseAdapter getRightListAdapter(BaseAdapter adapter)
	{
		// Draws mHistoryArr with two cell types. Header rows show their dateItem text, and bill
		// rows get the whole JSON object.
		mHistoryAdapter = new ContentAdapter(){

			@Override
			public int getCount()
			{
				return mHistoryArr == null ? 0 : mHistoryArr.length();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				JSONObject dataObj = mHistoryArr.optJSONObject(position);
				
				if(dataObj.has("dateItem"))
				{
					// A recycled view is reused only if its tag's cell type matches the row kind.
					// Otherwise a new ListViewCell is built, so a header view never holds a bill.
					if(convertView == null
							|| ((ListViewCell)convertView.getTag()).getCellType() != ListViewCell.PROPERTY_NO_PAY_CATEGORY)
					{
						convertView = new ListViewCell(PropertyActivity.this,
								ListViewCell.PROPERTY_NO_PAY_CATEGORY).getView();
					}
					((ListViewCell)convertView.getTag()).setCellType(ListViewCell.PROPERTY_NO_PAY_CATEGORY);
					((ListViewCell)convertView.getTag()).setData(position, dataObj.optString("dateItem"));
				}
				else
				{
					
					if(convertView == null
							|| ((ListViewCell)convertView.getTag()).getCellType() != ListViewCell.PROPERTY_PAY_HISTORY)
					{
						convertView = new ListViewCell(PropertyActivity.this,
								ListViewCell.PROPERTY_PAY_HISTORY).getView();
					}
					((ListViewCell)convertView.getTag()).setCellType(ListViewCell.PROPERTY_PAY_HISTORY);
					((ListViewCell)convertView.getTag()).setData(position, mHistoryArr.optJSONObject(position));
				}
				return convertView;
			}
		};
		return mHistoryAdapter;
	}

	/**
	 * Adds billingAmount over the ticked indexes of mUnPaidArr. With ticks on bills of 10.00 and
	 * 5.50 it returns 15.5, which the tick listener shows as "15.5".
	 */
	public double getTotal()
	{
		double total = 0;
		for(int i=0;i<mSelect.size();i++)
		{
			if(mSelect.get(i))
			{
				JSONObject json = mUnPaidArr.optJSONObject(i);
				total += json.optDouble("billingAmount");
			}
		}
		return total;
	}
	
	private void loadPayData(String orderItem,String remark)
	{
		// The loading dialog opened here is closed by removeDialogCustom in taskFinished.
		showDialogCustom(DIALOG_LOADING);
		HashMap<String , Object>params = new HashMap<String, Object>();
		params.put("orderType", "1");
		params.put("orderItem", orderItem);//"1@###imei@###10.00@###1"
		params.put("payType", "1");
		if(remark != null)
		{
			params.put("remark", remark);
		}
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_OrderCreate, params, this);
	}

	@Override
	public BaseAdapter getLeftListAdapter(BaseAdapter adapter)
	{
		mUnPaidAdapter = new UnPaidAdapter();
		return mUnPaidAdapter;
	}

	/**
	 * Unpaid-list adapter. Unlike the history adapter it also tracks edit mode and passes that and
	 * the shared mSelect list to each bill cell.
	 */
	class UnPaidAdapter extends ContentAdapter
	{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			JSONObject dataObj = mUnPaidArr.optJSONObject(position);
			if(dataObj.has("dateItem"))
			{
				if(convertView == null
						|| ((ListViewCell)convertView.getTag()).getCellType() != ListViewCell.PROPERTY_NO_PAY_CATEGORY)
				{
					convertView = new ListViewCell(PropertyActivity.this,
							ListViewCell.PROPERTY_NO_PAY_CATEGORY).getView();
				}
				((ListViewCell)convertView.getTag()).setCellType(ListViewCell.PROPERTY_NO_PAY_CATEGORY);
				((ListViewCell)convertView.getTag()).setData(position, dataObj.optString("dateItem"));
			}
			else
			{
				// Same type-matched reuse as in the history list. The tick listener is attached
				// only when a cell is created, and recycled cells keep it.
				if(convertView == null
						|| ((ListViewCell)convertView.getTag()).getCellType() != ListViewCell.PROPERTY_NO_PAY_ITEM)
				{
					ListViewCell listViewCell = new ListViewCell(PropertyActivity.this,
							ListViewCell.PROPERTY_NO_PAY_ITEM);
					convertView = listViewCell.getView();
					listViewCell.setTickSelectListener(new ListViewCell.TickSelectListener() {
						
						@Override
						public void tickSelect(int position, boolean isSelect) {
							// Recomputes the whole total from mSelect on every tick instead of
							// adding or subtracting the one row.
							TextView total = (TextView) mBootomLayout.findViewById(R.id.property_total);
							total.setText(String.format(getResources().getString(R.string.property_total),getTotal()+""));
						}
					});
				}
				((ListViewCell) convertView.getTag()).setCellType(ListViewCell.PROPERTY_NO_PAY_ITEM);
				((ListViewCell) convertView.getTag()).setData(
					 position, mIsEdit, dataObj, mSelect);
			}
			return convertView;
		}

		@Override
		public int getCount()
		{
			return mUnPaidArr == null ? 0 : mUnPaidArr.length();
		}
		
		private boolean mIsEdit = false;

		public void setEdit(boolean bool)
		{
			mIsEdit = bool;
			// Redraws every visible row so the cells can show or hide their tick controls.
			notifyDataSetChanged();
		}

		public boolean getIsEdit()
		{
			return mIsEdit;
		}
	}

	@Override
	public String[] getTabBarNames(String[] tabNames)
	{
		return getResources().getStringArray(R.array.property_tab_name);
	}

	
	@Override
	public void LeftListViewRefresh()
	{
		// A refresh replaces the list, even after a load-more that got no answer.
		mIsLeftRemore = false;
		loadBillData(null);
	}
	
	/**
	 * Requests unpaid bills (billStatus "0"). Without maxTime this is a fresh first page. With
	 * maxTime it is the next page after that time.
	 */
	private void loadBillData(String maxTime)
	{
		mIsLeftListLoad = true;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("propertyId", DataLoader.getInstance().getPropertyKey(
				"propertyId"));
		params.put("billStatus", "0");
		params.put("pageSize", mPageSize);
		if (maxTime != null)
		{
			params.put("maxTime", maxTime);
		}
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_BillList, params, this);
	}
	
	@Override
	public void LeftListViewRemore()
	{
		mIsLeftRemore = true;
		// dealBill always ends the array with a bill, never a header, so the last row has the
		// createTime that marks where the next page starts.
		loadBillData(mUnPaidArr.optJSONObject(mUnPaidArr.length()-1).optString("createTime"));
	}

	@Override
	public void LeftListViewItemClick(AdapterView<?> parent, final View view,
			int position, long id)
	{
		if(mUnPaidArr == null || mUnPaidArr.length() <= 0)
			return;
		Intent intent = new Intent(this, WebViewActivity.class);
		// The list position is one ahead of the array index here, so position-1 is used to find
		// the bill.
		String url = DataLoader.getInstance().getBillDetailUrl(mUnPaidArr.optJSONObject(position-1).optString("billId"));
		intent.putExtra("url", url);
		intent.putExtra("isPay", true);
		startActivity(intent);
	}
	
	@Override
	public void RightListViewRefresh()
	{
		mIsRightRemore = false;
		loadHistoryData(null);
	}
	
	private void loadHistoryData(String maxTime)
	{
		mIsRightListLoad = true;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("propertyId", DataLoader.getInstance().getPropertyKey(
				"propertyId"));
		params.put("billStatus", "1");
		params.put("pageSize", mPageSize);
		if (maxTime != null)
		{
			params.put("maxTime", maxTime);
		}
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_BillListHistory, params, this);
	}
	
	@Override
	public void RightListViewRemore()
	{
		mIsRightRemore = true;
		loadHistoryData(mHistoryArr.optJSONObject(mHistoryArr.length()-1).optString("createTime"));
	}
	
	@Override
	public void RightListViewItemClick(AdapterView<?> parent, final View view,
			int position, long id)
	{
		if(mHistoryArr == null || mHistoryArr.length() <= 0)
			return;
		Intent intent = new Intent(this, WebViewActivity.class);
		// Same detail page as the unpaid list, but without the isPay extra.
		String url = DataLoader.getInstance().getBillDetailUrl(mHistoryArr.optJSONObject(position-1).optString("billId"));
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((LLSHApplication)getApplication()).removeActivity(this);
		EventManager.getInstance().removeHandlerListenner(mHandler);
		// Closes the list and bill-get tasks so that their replies are not delivered after the
		// activity is gone.
		DataLoader.getInstance().closeTaskWithType(
					TaskType.TaskOrMethod_BillList);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_BillListHistory);
		DataLoader.getInstance().closeTaskWithType(
				TaskType.TaskOrMethod_BillGet);
	}
	
	
	/**
	 * Percent-encodes a value for a URL query. UTF-8 must be supported on every Java platform, so
	 * the catch branch that returns the raw value does not normally run.
	 */
	private static String encodeQueryParam(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}
	
	/**
	 * Appends the rows of fromArr to resultArr, or to a new array when resultArr is null, and
	 * returns that array. A header object is added whenever the first six characters of billDate
	 * differ from those of the row before.
	 */
	private JSONArray dealBill(JSONArray resultArr,JSONArray fromArr)
	{
		String dateItem = "";
		if(resultArr == null)
		{
			resultArr = new JSONArray();
		}
		else
		{
			if (resultArr.length() > 0)
			{
				// Picking up the key of the last row means a load-more page that continues the
				// same month adds no second header.
				dateItem = resultArr.optJSONObject(resultArr.length() - 1).optString(
						"billDate").substring(0, 6);
			}
		}
		
		if(fromArr != null && fromArr.length() > 0)
		{
			for (int i = 0; i < fromArr.length(); i++)
			{
				String newItem = fromArr.optJSONObject(i).optString("billDate").substring(0, 6);
				// For billDates "ABCDEF01", "ABCDEF02" and "ABCDEG01", the result is header
				// ABCDEF, bill, bill, header ABCDEG, bill.
				if(!newItem.equals(dateItem))
				{
					dateItem = newItem;
					JSONObject obj = new JSONObject();
					try
					{
						obj.put("dateItem", dateItem);
						resultArr.put(obj);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				resultArr.put(fromArr.optJSONObject(i));
			}
		}
		return resultArr;
	}
	
	/**
	 * Single callback for every DataLoader task this screen starts. The reply type picks the
	 * branch, and an Error result is shown as a toast.
	 */
	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory)
	{
		super.taskFinished(type, result, isHistory);
		removeDialogCustom();
		// Both flags are checked on every reply, whatever its type, so whichever list is waiting
		// stops its spinner.
		if (mIsLeftListLoad)
		{
			mIsLeftListLoad = false;
			mLeftListView.complete();
		}
		if(mIsRightListLoad)
		{
			mIsRightListLoad = false;
			mRightListView.complete();
		}
		
		if (result != null)
		{
			if (result instanceof Error)
			{
				Toast.makeText(PropertyActivity.this,
						((Error) result).getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
			else
			{
				JSONObject obj = (JSONObject) result;
				switch (type)
				{
				case TaskOrMethod_OrderCreate:
					if (obj != null)
					{
						if(obj.has("item"))
						{
							JSONObject payObj = obj.optJSONObject("item");							
							if(payObj != null && payObj.has("orderId"))
							{
								Intent intent = new Intent(PropertyActivity.this,WebViewActivity.class);
								// The order id and the user token are encoded before they go into
								// the pay page's query string.
								String url = "https://www.service-host.example/service/api/order/pay.do?orderId="+ encodeQueryParam(payObj.optString("orderId")) +"&token="+encodeQueryParam(String.valueOf(DataLoader.getInstance().getUsetInfoKey("token")));
								intent.putExtra("url", url);
								intent.putExtra("isPay", true);
								PropertyActivity.this.startActivity(intent);
							}
						}
					}
					break;
				case TaskOrMethod_BillListHistory:
					if(obj != null)
					{
						if(obj.has("items"))
						{
							JSONArray tempArr = obj.optJSONArray("items");
							// A full page of 20 means more may follow. Fewer rows, or none, turn
							// load-more off.
							if(tempArr == null || tempArr.length() != mPageSize)
							{
								mRightListView.setRemoreable(false);
							}
							else
							{
								mRightListView.setRemoreable(true);
							}
							// An empty load-more reply leaves mHistoryArr as it is, shows a toast
							// and skips the adapter refresh.
							if(mIsRightRemore)
							{
								mIsRightRemore = false;
								if(tempArr == null || tempArr.length() == 0)
								{
									mRightListView.setRemoreable(false);
									Toast.makeText(this, getResources().getString(R.string.data_null), Toast.LENGTH_SHORT).show();
									break;
								}
								else
								{
									// dealBill appends the new rows to mHistoryArr in place.
									mHistoryArr = dealBill(mHistoryArr, obj.optJSONArray("items"));
								}
							}
							else
							{
								// A refresh rebuilds the history from scratch, with new header
								// rows.
								mHistoryArr = dealBill(null, obj.optJSONArray("items"));
							}
							if (mHistoryAdapter != null)
							{
								mHistoryAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case TaskOrMethod_BillList:
					if(obj != null)
					{
						if(obj.has("items"))
						{
							JSONArray tempArr = obj.optJSONArray("items");
							// Same paging rule as the history branch: only exactly mPageSize rows
							// keep load-more on.
							if(tempArr == null || tempArr.length() != mPageSize)
							{
								mLeftListView.setRemoreable(false);
							}
							else
							{
								mLeftListView.setRemoreable(true);
							}
							if(mIsLeftRemore)
							{
								mIsLeftRemore = false;
								if(tempArr == null || tempArr.length() == 0)
								{
									mLeftListView.setRemoreable(false);
									Toast.makeText(this, getResources().getString(R.string.data_null), Toast.LENGTH_SHORT).show();
									break;
								}
								else
								{
									// dealBill appends the new rows to mUnPaidArr in place.
									int oldLength = mUnPaidArr.length();
									// Every new row, header rows included, gets a false flag, so
									// mSelect keeps the same length as mUnPaidArr.
									JSONArray arr = dealBill(mUnPaidArr, obj.optJSONArray("items"));
									if(arr != null && arr.length() > 0)
									{
										for(int i=oldLength;i<arr.length();i++)
										{
											mSelect.add(false);
										}
									}
								}
							}
							else
							{
								// A refresh resets the ticks. mSelect is cleared and refilled only
								// when the new list has rows.
								mUnPaidArr = dealBill(null, obj.optJSONArray("items"));
								if(mUnPaidArr != null && mUnPaidArr.length() > 0)
								{
									mSelect.clear();
									for(int i=0;i<mUnPaidArr.length();i++)
									{
										mSelect.add(false);
									}
								}
							}
							if (mUnPaidAdapter != null)
							{
								mUnPaidAdapter.notifyDataSetChanged();
							}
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
