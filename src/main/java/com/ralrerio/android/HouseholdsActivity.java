/*
 * Shows a three-tab screen of residents, pending verification requests and invite codes, each tab
 * backed by its own pull-to-refresh list stacked in one frame, with only the selected list
 * visible. Selecting a tab whose data is still null, or pulling its list, starts a DataLoader
 * task; taskFinished receives the JSON result, stores it in that tab's array and notifies that
 * tab's adapter. Resident and verification data arrive grouped by property, and dealListData
 * flattens them into header rows followed by their items; the adapters tell the two apart by
 * whether an item id key is present. The right-hand title text starts adding a resident on tab 0,
 * or on tab 2 picks a property and requests a new invite code, which is merged into the invite
 * list when it returns. Results from the add, delete and verification screens come back through
 * onActivityResult, which either reloads a list or edits the cached grouped data and flattens it
 * again.
 */
package com.ralrerio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.handler.DefineHandler;
import com.ralrerio.layout.ListViewCell;
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.TabBarView;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class HouseholdsActivity extends BaseActivity {

	/**
	 * Tab bar whose selection decides which list is shown and what the right title text does; its
	 * current position is also passed to every cell when it is bound.
	 */
	private TabBarView mTabBarView;
	private FrameLayout mContentLayout;
	private String[] mTabNames;
	/**
	 * One list and one adapter per tab name, indexed by tab position: 0 residents, 1 verification
	 * requests, 2 invite codes.
	 */
	private PullToRefreshListView[] mListView;
	private ContentAdapter[] mListAdapter;
	// 住户list
	private JSONArray mCustomerList;
	// 未处理验证信息List
	private JSONArray mVerifyRequestList;
	// 邀请码list
	private JSONArray mInviteCodeList;
	// 房产列表
	private JSONArray mHouseArr;
	/**
	 * Index into mHouseArr chosen in the property dialog; it is read again when the invite-code
	 * result arrives, to decide which property group the new code belongs to.
	 */
	private int mInviteWhichIndex = 0;
	/**
	 * Grouped resident data as received, one object per property with a "customers" array; kept so
	 * a deleted resident can be removed and the flat list rebuilt without reloading.
	 */
	private JSONArray mOriCustomers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_households);
		initView();
	}

	/** 加载住户列表 */
	public void loadCustomerList() {
		// The result comes back through taskFinished under the same task type; no parameters are
		// sent.
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerList, null, this);
	}

	/** 加载验证请求列表 */
	public void loadVerifyRequestList() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_VerifyRequestList, params, this);
	}

	/** 获取邀请码 */
	public void loadInviteCode(String propertyId) {
		// The loading dialog shown here is dismissed by removeDialogCustom at the start of
		// taskFinished.
		showDialogCustom(DIALOG_LOADING);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("propertyId", propertyId);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_InviteCodeGet, params, this);
	}

	/** 获取邀请码列表 */
	public void loadInviteCodeList() {
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_InviteCodeList, null, this);
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(R.string.households);
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		mContentLayout = (FrameLayout) findViewById(R.id.content_layout);
		// 初始化tabbar
		mTabNames = getResources().getStringArray(R.array.households_tabbar_names);
		// Each tab view is inflated fresh in both states; only the tab at getCount() - 2, which is
		// the verification tab when there are three names, shows the news marker, and only while
		// the notify type for "8" is non-zero.
		mTabBarView = (TabBarView) findViewById(R.id.households_tabbar);
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {
			@Override
			public int getCount() {
				return mTabNames.length;
			}

			@Override
			public View getSeletedView(int position) {
				View v = ViewGroup.inflate(HouseholdsActivity.this, R.layout.tab_households, null);
				((TextView) v.findViewById(R.id.tab_households_textview)).setTextColor(Color.argb(0xff, 0xff, 0x5b, 0x00));
				((TextView) v.findViewById(R.id.tab_households_textview)).setText(mTabNames[position]);
				v.findViewById(R.id.tab_households_arrow).setVisibility(View.VISIBLE);
				if (position == getCount() - 2) {
					if (DefineHandler.getMsgNotifyType(HouseholdsActivity.this, "8") == 0) {
						v.findViewById(R.id.tab_households_news).setVisibility(View.GONE);
					} else {
						v.findViewById(R.id.tab_households_news).setVisibility(View.VISIBLE);
					}
				} else {
					v.findViewById(R.id.tab_households_news).setVisibility(View.GONE);
				}
				return v;
			}

			@Override
			public View getNOSeletedView(int position) {
				View v = ViewGroup.inflate(HouseholdsActivity.this, R.layout.tab_households, null);
				((TextView) v.findViewById(R.id.tab_households_textview)).setTextColor(Color.argb(0xff, 0x84, 0x84, 0x84));
				((TextView) v.findViewById(R.id.tab_households_textview)).setText(mTabNames[position]);
				v.findViewById(R.id.tab_households_arrow).setVisibility(View.GONE);
				if (position == getCount() - 2) {
					if (DefineHandler.getMsgNotifyType(HouseholdsActivity.this, "8") == 0) {
						v.findViewById(R.id.tab_households_news).setVisibility(View.GONE);
					} else {
						v.findViewById(R.id.tab_households_news).setVisibility(View.VISIBLE);
					}
				} else {
					v.findViewById(R.id.tab_households_news).setVisibility(View.GONE);
				}
				return v;
			}
		});
		// Tabs load lazily: a list is refreshed on selection only while its data array is still
		// null, so after the first result, even an empty one, switching back reuses the cached
		// rows.
		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListeners() {

			@Override
			public void onItemSelected(int position) {
				setListVisibillty(position);
				TextView rightText = (TextView) findViewById(R.id.navbar_top_textview_right3);
				switch (position) {
				case 0:
					if (mCustomerList == null) {
						mListView[position].startRefresh();
					}
					rightText.setVisibility(View.VISIBLE);
					rightText.setText(getString(R.string.house_add));
					break;
				case 1:
					if (mVerifyRequestList == null) {
						mListView[position].startRefresh();
					}
					rightText.setVisibility(View.GONE);
					// 更新消息通知
					DefineHandler.updateMsgNotify(HouseholdsActivity.this, "8", true);
					// Clearing the notify flag and then posting message 17 lets the handler
					// registered below redraw the unread badge on the verification tab.
					EventManager.getInstance().sendMessage(17);
					break;
				case 2:
					if (mInviteCodeList == null) {
						mListView[position].startRefresh();
					}
					rightText.setVisibility(View.VISIBLE);
					rightText.setText(getString(R.string.house_generation));
					break;
				default:
					break;
				}
			}
		});

		// Lists and adapters are sized from the tab names, but the switches below only handle
		// indexes 0 to 2.
		mListView = new PullToRefreshListView[mTabNames.length];
		mListAdapter = new ContentAdapter[mTabNames.length];
		for (int i = 0; i < mTabNames.length; i++) {
			final int tempI = i;
			mListView[i] = new PullToRefreshListView(this);
			mListView[i].setBackgroundColor(Color.WHITE);
			// tempI is a final copy of the loop index, so each listener reloads the data of its
			// own tab.
			mListView[i].setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					switch (tempI) {
					case 0:
						loadCustomerList();
						break;
					case 1:
						loadVerifyRequestList();
						break;
					case 2:
						loadInviteCodeList();
						break;
					default:
						break;
					}
				}
			});
			if (mListAdapter[i] == null) {
				switch (i) {
				case 0:
					mListAdapter[i] = new ContentAdapter() {
						@Override
						public int getCount() {
							return mCustomerList == null ? 0 : mCustomerList.length();
						}

						@Override
						public int getViewTypeCount() {
							return 2;
						}

						@Override
						public int getItemViewType(int position) {
							// Rows from dealListData are either property headers or items: an
							// entry holding "customerId" gets type 1 (item cell) and anything else
							// type 0 (header cell); the two view types let the list recycle each
							// kind separately.
							return mCustomerList != null && mCustomerList.length() > 0 && mCustomerList.optJSONObject(position).has("customerId") ? 1 : 0;
						}

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							// A new cell is created only when no recycled view is given; the
							// ListViewCell is then read back from the view's tag and rebound to
							// the row's JSON on every call.
							if (convertView == null) {
								switch (getItemViewType(position)) {
								case 0:
									convertView = new ListViewCell(HouseholdsActivity.this, ListViewCell.HOUSEHOLDS_CUSTOMER_CATEGORY).getView();
									break;
								case 1:
									convertView = new ListViewCell(HouseholdsActivity.this, ListViewCell.HOUSEHOLDS_CUSTOMER_ITEM).getView();
									break;
								default:
									break;
								}
							}
							ListViewCell vCell = (ListViewCell) convertView.getTag();
							vCell.setData(position, mTabBarView.getCurrentPosition(), mCustomerList.optJSONObject(position));
							return convertView;
						}
					};
					break;
				case 1:
					mListAdapter[i] = new ContentAdapter() {
						@Override
						public int getCount() {
							return mVerifyRequestList == null ? 0 : mVerifyRequestList.length();
						}

						@Override
						public int getViewTypeCount() {
							return 2;
						}

						@Override
						public int getItemViewType(int position) {
							// Same header and item split as the resident tab, keyed on
							// "requestId".
							return mVerifyRequestList != null && mVerifyRequestList.length() > 0 && mVerifyRequestList.optJSONObject(position).has("requestId") ? 1 : 0;
						}

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null) {
								switch (getItemViewType(position)) {
								case 0:
									convertView = new ListViewCell(HouseholdsActivity.this, ListViewCell.HOUSEHOLDS_VERIFY_CATEGORY).getView();
									break;
								case 1:
									convertView = new ListViewCell(HouseholdsActivity.this, ListViewCell.HOUSEHOLDS_VERIFY_ITEM).getView();
									break;
								default:
									break;
								}
							}
							ListViewCell vCell = (ListViewCell) convertView.getTag();
							vCell.setData(position, mTabBarView.getCurrentPosition(), mVerifyRequestList.optJSONObject(position));
							return convertView;
						}
					};
					break;
				case 2:
					// Invite rows are not flattened: each row is a whole property object carrying
					// its "inviteCodes" array, so a single view type is enough.
					mListAdapter[i] = new ContentAdapter() {
						@Override
						public int getCount() {
							return mInviteCodeList == null ? 0 : mInviteCodeList.length();
						}

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null) {
								convertView = new ListViewCell(HouseholdsActivity.this, ListViewCell.HOUSEHOLDS_INVITE_ITEM).getView();
							}
							ListViewCell vCell = (ListViewCell) convertView.getTag();
							vCell.setData(position, mTabBarView.getCurrentPosition(), mInviteCodeList.optJSONObject(position));
							return convertView;
						}
					};
					break;
				default:
					break;
				}
				mListView[i].setAdapter(mListAdapter[i]);
			} else {
				mListAdapter[i].notifyDataSetChanged();
			}
			mListView[i].setRemoreable(false);
			mListView[i].setVisibility(View.GONE);
			// All lists are stacked in the frame, and
			// setListVisibillty shows only the selected one.
			mContentLayout.addView(mListView[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP));
		}
		// The handler reacts only to message 17, redrawing the unread badge on the tab at
		// mTabNames.length - 2 from the stored notify type for "8".
		EventManager.getInstance().setHandlerListenner(new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 17:
					mTabBarView.setUnReadCount(HouseholdsActivity.this, R.id.tab_households_news, mTabNames.length - 2,
							DefineHandler.getMsgNotifyType(HouseholdsActivity.this, "8"));
					break;
				default:
					break;
				}
			};
		});
		// 选中tab (after the handler above is registered, so the tab's message 17 reaches it)
		mTabBarView.selectItem(getIntent().getIntExtra("tab", 0));
	}

	/**
	 * 进入住户管理
	 * 
	 * @param obj
	 *            住户数据体
	 */
	public void oprationDelete(JSONObject obj) {
		// The row is passed as a JSON string; the delete branch of onActivityResult reads
		// "customerId" and "propertyId" extras from the returned data under
		// REQUESTCODE_CustomerDelete.
		Intent intent = new Intent(HouseholdsActivity.this, HouseholdsOprationActivity.class);
		intent.putExtra("opration", HouseholdsOprationActivity.OPRATION_CUSTOMER_DELETE);
		intent.putExtra("oprationData", obj.toString());
		startActivityForResult(intent, Configs.REQUESTCODE_CustomerDelete);
	}

	/**
	 * 验证条目,进入验证条目处理
	 * 
	 * @param obj
	 *            请求条目
	 */
	public void oprationVerify(JSONObject obj) {
		Intent intent = new Intent(HouseholdsActivity.this, HouseholdsOprationActivity.class);
		intent.putExtra("opration", HouseholdsOprationActivity.OPRATION_VERIFYREQUESTL);
		intent.putExtra("oprationData", obj.toString());
		startActivityForResult(intent, Configs.REQUESTCODE_VerifyRequest);
	}

	/**
	 * 邀请码验证
	 * 
	 * @param obj
	 *            房产条目
	 */
	public void oprationInviteCheck(JSONObject obj) {
		// Started without a request code, so this operation never comes back through
		// onActivityResult.
		Intent intent = new Intent(HouseholdsActivity.this, HouseholdsOprationActivity.class);
		intent.putExtra("opration", HouseholdsOprationActivity.OPRATION_INVITE_CODE);
		intent.putExtra("oprationData", obj.toString());
		startActivity(intent);
	}

	/** 设置listview可见性 */
	private void setListVisibillty(int position) {
		// Shows only the list at position and hides every other one; a position outside the array
		// hides them all.
		if (mListView != null && mListView.length > 0) {
			for (int i = 0; i < mListView.length; i++) {
				if (mListView[i] != null) {
					mListView[i].setVisibility((position == i ? View.VISIBLE : View.GONE));
				}
			}
		}
	}

	/** 右边文字事件 */
	public void onRightTextClick(View v) {
		switch (mTabBarView.getCurrentPosition()) {
		case 0:
			Intent intent = new Intent(HouseholdsActivity.this, HouseholdsOprationActivity.class);
			intent.putExtra("opration", HouseholdsOprationActivity.OPRATION_CUSTOMER_ADD);
			startActivityForResult(intent, Configs.REQUESTCODE_CustomerAdd);
			break;
		case 1:
			break;
		case 2:
			// Reset to 0 to match the item pre-checked in the dialog, so confirming without
			// touching the list picks the first property.
			mInviteWhichIndex = 0;
			mHouseArr = DataLoader.getInstance().getPropertyArr();
			// When DataLoader has no properties, no dialog appears and the tap does nothing.
			if (mHouseArr != null && mHouseArr.length() > 0) {
				String[] houses = new String[mHouseArr.length()];
				for (int i = 0; i < mHouseArr.length(); i++) {
					houses[i] = mHouseArr.optJSONObject(i).optString("propertyDesc");
				}
				new AlertDialog.Builder(this).setTitle(getString(R.string.house_property)).setSingleChoiceItems(houses, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mInviteWhichIndex = which;

					}
				}).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.house_build), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mHouseArr != null && mHouseArr.length() > 0) {
							// Requests a code for the chosen property; the same index is used
							// again in taskFinished to file the returned code.
							loadInviteCode(mHouseArr.optJSONObject(mInviteWhichIndex).optString("propertyId"));
						}
						dialog.cancel();
					}
				}).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Configs.REQUESTCODE_CustomerAdd:
			// 添加住户后回调
			if (resultCode == RESULT_OK && mListAdapter[0] != null) {
				// Only a successful add triggers a full reload of the resident list.
				mListView[0].startRefresh();
			}
			break;
		case Configs.REQUESTCODE_CustomerDelete:
			// 删除住户后返回
			if (data != null && mCustomerList != null && mCustomerList.length() > 0) {
				String customerId = data.getStringExtra("customerId");
				String propertyId = data.getStringExtra("propertyId");
				// Finds the property group in the grouped copy, drops the matching customer, then
				// rebuilds the flat list; a group whose only customer is removed is left with an
				// empty array, so dealListData drops its header row too.
				for (int i = 0; i < mOriCustomers.length(); i++) {
					if (mOriCustomers.optJSONObject(i).optString("propertyId").equals(propertyId)) {
						JSONArray customerArr = mOriCustomers.optJSONObject(i).optJSONArray("customers");
						if (customerArr != null && customerArr.length() > 0) {
							for (int j = 0; j < customerArr.length(); j++) {
								if (customerArr.optJSONObject(j).optString("customerId").equals(customerId)) {
									Utils.removeIndex(customerArr, j);
								}
							}
						}
						mCustomerList = dealListData(mOriCustomers, "customers");
						mListAdapter[0].notifyDataSetChanged();
					}
				}
			}
			break;
		case Configs.REQUESTCODE_VerifyRequest:
			// 验证处理后返回
			if (resultCode == RESULT_OK && mListView[1] != null) {
				// A successfully handled request reloads the verification list from the server.
				mListView[1].startRefresh();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
		// 注销网络请求
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerList);
		// Closes each of these DataLoader task types, which include the three list loads and the
		// invite-code request started by this screen.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerAdd);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_VerifyRequestList);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_InviteCodeList);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_InviteCodeGet);
	}

	/**
	 * 判断刷新完成哪个list为可操作了
	 * 
	 * @param type
	 *            网络请求类型
	 */
	private void listViewComplete(TaskType type) {
		// Maps the finished task type to its list and ends that list's refresh state; other types,
		// such as InviteCodeGet, touch no list.
		for (int i = 0; i < mListView.length; i++) {
			switch (type) {
			case TaskOrMethod_InviteCodeList:
				mListView[2].complete();
				break;
			case TaskOrMethod_VerifyRequestList:
				mListView[1].complete();
				break;
			case TaskOrMethod_CustomerList:
				mListView[0].complete();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取条目所属的房产
	 * 
	 * @param tabIndex
	 *            tab对象
	 * @param position
	 *            条目
	 * */
	public JSONObject getProperty(int tabIndex, int position) {
		// Picks the flat data of the given tab; any other tab index leaves arr null, so the method
		// returns null.
		JSONArray arr = null;
		switch (tabIndex) {
		case 0:
			arr = mCustomerList;
			break;
		case 1:
			arr = mVerifyRequestList;
			break;
		case 2:
			arr = mInviteCodeList;
			break;
		default:
			break;
		}
		if (arr != null && arr.length() > 0) {
			// Walks back from position to the nearest row that holds "propertyId", header or item,
			// and returns a new object with only its propertyId and propertyDesc; null comes back
			// when no such row exists or the tab has no data.
			for (int i = position; i >= 0; i--) {
				JSONObject obj = arr.optJSONObject(i);
				if (obj.has("propertyId")) {
					JSONObject property = new JSONObject();
					try {
						property.put("propertyId", obj.optString("propertyId"));
						property.put("propertyDesc", obj.optString("propertyDesc"));
						return property;
					} catch (JSONException e) {
						e.printStackTrace();
						return property;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Flattens groups into header-plus-items rows. Example: [{propertyId:"p1", propertyDesc:"d1",
	 * customers:[c1,c2]}, {propertyId:"p2", customers:[]}] becomes [{propertyId:"p1",
	 * propertyDesc:"d1"}, c1, c2], and p2 is dropped because its array is empty. Null or empty
	 * input returns null.
	 */
	public JSONArray dealListData(JSONArray oldArr, String itemName) {
		if (oldArr != null && oldArr.length() > 0) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < oldArr.length(); i++) {
				JSONObject obj = oldArr.optJSONObject(i);
				if (obj != null && obj.has(itemName) && obj.optJSONArray(itemName).length() > 0) {
					JSONObject category = new JSONObject();
					try {
						category.put("propertyId", obj.optString("propertyId"));
						category.put("propertyDesc", obj.optString("propertyDesc"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The header holds only propertyId and propertyDesc, so it lacks "customerId"
					// and "requestId" and the adapters render it as a category row.
					array.put(category);
					JSONArray tempArr = obj.optJSONArray(itemName);
					for (int j = 0; j < tempArr.length(); j++) {
						JSONObject tempObj = tempArr.optJSONObject(j);
						if (tempObj != null) {
							array.put(tempObj);
						}
					}
				}
			}
			return array;
		}
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// Every result, success or error, first closes the loading dialog and ends the matching
		// list's refresh state before it is handled.
		removeDialogCustom();
		listViewComplete(type);
		if (result != null) {
			// An error result only shows a toast; the tab's data array keeps its previous value.
			if (result instanceof Error) {
				Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				JSONObject obj = (JSONObject) result;
				switch (type) {
				case TaskOrMethod_CustomerList:
					if (obj != null && obj.has("items")) {
						// Set to an empty array first, so an empty "items" still counts as loaded
						// and lazy tab selection does not fetch again.
						mCustomerList = new JSONArray();
						mOriCustomers = obj.optJSONArray("items");
						if (mOriCustomers != null && mOriCustomers.length() > 0) {
							mCustomerList = dealListData(mOriCustomers, "customers");
						}
						mListAdapter[0].notifyDataSetChanged();
					}
					break;
				case TaskOrMethod_VerifyRequestList:
					if (obj != null && obj.has("items")) {
						mVerifyRequestList = new JSONArray();
						JSONArray tempItems = obj.optJSONArray("items");
						if (tempItems != null && tempItems.length() > 0) {
							mVerifyRequestList = dealListData(tempItems, "verifyRequests");
						}
						mListAdapter[1].notifyDataSetChanged();
					}
					break;
				case TaskOrMethod_InviteCodeList:
					if (obj != null && obj.has("items")) {
						// Invite groups are kept whole, but only when their "inviteCodes" array is
						// non-empty; for example, three properties with 2, 0 and 1 codes give two
						// rows.
						mInviteCodeList = new JSONArray();
						JSONArray tempItems = obj.optJSONArray("items");
						if (tempItems != null && tempItems.length() > 0) {
							for (int i = 0; i < tempItems.length(); i++) {
								JSONArray tempCodes = tempItems.optJSONObject(i).optJSONArray("inviteCodes");
								if (tempCodes == null || tempCodes.length() == 0)
									continue;
								mInviteCodeList.put(tempItems.opt(i));
							}
						}
						mListAdapter[2].notifyDataSetChanged();
					}
					break;
				case TaskOrMethod_InviteCodeGet:

					// 获取邀请码后刷新list
					showTipsDialog(getString(R.string.operation_success), null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}, null);
					// The response's "item" is marked useStatus 0 and filed under the property
					// picked in the dialog, found through mHouseArr and mInviteWhichIndex as set
					// in onRightTextClick.
					if (mInviteCodeList == null) {
						mInviteCodeList = new JSONArray();
					}
					JSONObject tempObj = obj.optJSONObject("item");
					String propertyId = mHouseArr.optJSONObject(mInviteWhichIndex).optString("propertyId");
					try {
						tempObj.put("useStatus", 0);
						int hasPropertyId = -1;
						// If several groups share the propertyId, the last one wins, because the
						// loop keeps overwriting hasPropertyId.
						for (int i = 0; i < mInviteCodeList.length(); i++) {
							if (mInviteCodeList.optJSONObject(i).optString("propertyId").equals(propertyId)) {
								hasPropertyId = i;
							}
						}
						if (hasPropertyId != -1) {
							JSONArray itemArr = mInviteCodeList.optJSONObject(hasPropertyId).optJSONArray("inviteCodes");
							itemArr.put(tempObj);
						} else {
							// No group exists yet for this property, so a new one is built with
							// the same keys the invite rows use, letting the adapter render it
							// like a loaded group.
							JSONArray itemArr = new JSONArray();
							JSONObject itemObj = new JSONObject();
							itemArr.put(tempObj);
							itemObj.put("inviteCodes", itemArr);
							itemObj.put("propertyId", propertyId);
							itemObj.put("propertyDesc", mHouseArr.optJSONObject(mInviteWhichIndex).optString("propertyDesc"));
							mInviteCodeList.put(itemObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Redraws the invite tab so the new code shows without a reload.
					mListAdapter[2].notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		}
	}
}
