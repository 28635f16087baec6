/*
 * Drives one picker screen that hands a choice back to its caller through setResult, with the
 * launch extra "oprationType" choosing which list is shown. Each pull-to-refresh starts a load for
 * the current level. DataLoader then calls taskFinished with an "items" array, and the adapter
 * draws those rows. For cities, compounds and rooms, a row not flagged isEnd drills down: the
 * click stores the picked id, clears the rows and refreshes, so mOprationType can move from city
 * to compound to room. An isEnd row or a relation row packs the collected ids and names into the
 * result intent and finishes, while the two relation lists come from a string array resource
 * instead of a load.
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
import com.ralrerio.layout.PullToRefreshListView;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterOprationsActivity extends BaseActivity {

	/** 注册操作类型  城市*/
	public static final int OPRATION_CITY = 0;
	/** 注册操作类型  小区*/
	public static final int OPRATION_COMPOUNDS = 1;
	/** 注册操作类型  室号*/
	public static final int OPRATION_ROOM_NUM = 2;
	/** 注册操作类型  与业主关系*/
	public static final int OPRATION_RELATION_TYPE = 3;
	/** 注册操作类型  添加成员关系*/
	public static final int OPRATION_CUSTOMER_ADD_TYPE = 4;
	
	private PullToRefreshListView mListView;
	
	private ContentAdapter mListAdapter;
	
	private JSONArray mOprationData;
	
	/**
	 * Current list level. It starts as the launch extra (-1 if absent, which matches no case) and
	 * is advanced by onRefresh and by clicks, so it can differ from the launch value.
	 */
	private int mOprationType;
	
	/**
	 * Set by each non-end compound or room click; once non-null it replaces the intent's ids as
	 * the load parameter.
	 */
	private String mParentId;//小区，室号parentid
	private String mCityId;//小区上一级城市cityid
	private String mCompoudsId;//室号需要传的小区id
	private String mPropertyId;
	
	private String mRoomNum;
	private String mCityName;
	private String mCompoundsName;
	
	/**
	 * Rows for the two relation types, filled inside onRefresh rather than by a task.
	 */
	private String[] mRelationTypeData;
	
	private boolean mIsCompounds = true;//当是小区以及室号的选择时，用于判断当前的小区是否选择过，有时显示的是小区有时候显示的是室号
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_register_oprations);
		// Without an intent initView never runs, so the list is never built.
		if (getIntent() == null) {
			return;
		}
		mOprationType = getIntent().getIntExtra("oprationType", -1);
		initView();
	}
	
	public void initView() {
		findViewById(R.id.navbar_top).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				switch (mOprationType) {
				case OPRATION_CITY:
					// The first refresh loads cities. After a city click mCityId is set, so the
					// same refresh moves to the compound level, clearing the old rows before
					// loading that city's compounds.
					if (mCityId == null) {
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_DistrictCityList, null, RegisterOprationsActivity.this);
					} else {
						mOprationType = OPRATION_COMPOUNDS;
						mOprationData = null;
						mListAdapter.notifyDataSetChanged();
						params.put("cityId", mCityId);
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PropertyList, params, RegisterOprationsActivity.this);
					}
					break;
				case OPRATION_COMPOUNDS:
					if (mParentId != null) {
						params.put("parentId", mParentId);
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PropertyList, params, RegisterOprationsActivity.this);
					} else {
						// Before any drill-down the caller's intent supplies the city id; after
						// one, mParentId narrows the load to the children of the last pick.
						params.put("cityId", getIntent().getStringExtra("cityId"));
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PropertyList, params, RegisterOprationsActivity.this);
					}
					break;
				case OPRATION_ROOM_NUM:
					if (mParentId != null) {
						params.put("parentId", mParentId);
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PropertyList, params, RegisterOprationsActivity.this);
					} else {
						params.put("parentId", getIntent().getStringExtra("parentId"));
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PropertyList, params, RegisterOprationsActivity.this);
					}
					break;
				case OPRATION_RELATION_TYPE:
					// Relation lists are local, so the refresh is ended here at once instead of in
					// taskFinished.
					mRelationTypeData = getResources().getStringArray(R.array.register_relation_types);
					mListView.onRefreshComplete();
					break;
				case OPRATION_CUSTOMER_ADD_TYPE:
					String[] addType = getResources().getStringArray(R.array.register_relation_types);
					// Keeps only entries 1 and 2 of the relation array, so that array needs at
					// least three entries.
					mRelationTypeData = new String[2];
					mRelationTypeData[0] = addType[1];
					mRelationTypeData[1] = addType[2];
					mListView.onRefreshComplete();
					break;
				default:
					break;
				}
			}
		});
		
		// getView uses its own position as the row index. It also resets the title at the compound
		// and room levels, since those can be reached from the city level after launch.
		mListAdapter = new ContentAdapter() {
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ListViewCell(RegisterOprationsActivity.this, ListViewCell.REGISTER_OPTIONS).getView();
				}
				JSONObject obj;
				switch (mOprationType) {
				case OPRATION_CITY:
					obj = mOprationData.optJSONObject(position);
					if (obj != null) {
						((ListViewCell) convertView.getTag()).setData(position, obj.optString("cityName"), obj.optBoolean("isEnd"));
					}
					break;
				case OPRATION_COMPOUNDS:
					obj = mOprationData.optJSONObject(position);
					if (obj != null) {
						((ListViewCell) convertView.getTag()).setData(position, obj.optString("propertyName"), obj.optBoolean("isEnd"));
					}
					((TextView) findViewById(R.id.title_register)).setText(R.string.register_select_compounds);
					break;
				case OPRATION_ROOM_NUM:
					obj = mOprationData.optJSONObject(position);
					if (obj != null) {
						((ListViewCell) convertView.getTag()).setData(position, obj.optString("propertyName"), obj.optBoolean("isEnd"));
					}
					((TextView) findViewById(R.id.title_register)).setText(R.string.register_select_room);
					break;
				case OPRATION_RELATION_TYPE:
					((ListViewCell) convertView.getTag()).setData(position, mRelationTypeData[position]);
					break;
				case OPRATION_CUSTOMER_ADD_TYPE:
					((ListViewCell) convertView.getTag()).setData(position, mRelationTypeData[position]);
					break;
				default:
					break;
				}
				
				return convertView;
			}
			
			@Override
			public int getCount() {
				int count = 0;
				if (mOprationType == OPRATION_RELATION_TYPE || mOprationType == OPRATION_CUSTOMER_ADD_TYPE) {
					if (mRelationTypeData != null) {
						count = mRelationTypeData.length;
					}
				} else {
					if (mOprationData != null) {
						count = mOprationData.length();
					}
				}
				return count;
			}
		};
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Echoes the launch type, not mOprationType, so a caller that opened the city
				// level gets back 0 even when the pick ends on a room.
				intent.putExtra("oprationType", getIntent().getIntExtra("oprationType", -1));
				switch (mOprationType) {
				case OPRATION_CITY:
					// Each lookup reads index position - 1, so a click at position 1 reads item 0.
					// The refresh below goes through the mCityId branch of onRefresh.
					mCityId = mOprationData.optJSONObject(position - 1).optString("cityId");
					mCityName = mOprationData.optJSONObject(position - 1).optString("cityName");
					mListView.startRefresh();
					break;
				case OPRATION_COMPOUNDS:
					if (!mOprationData.optJSONObject(position - 1).optBoolean("isEnd")) {
						if (mIsCompounds) {//确保第一次选择的是小区，第二次选择的是室号
							
							mPropertyId = mOprationData.optJSONObject(position - 1).optString("propertyId");
							
							mCompoudsId = mOprationData.optJSONObject(position - 1).optString("propertyId");
							mCompoundsName = mOprationData.optJSONObject(position - 1).optString("propertyName");
							// From here the screen is at the room level, so later clicks take the
							// OPRATION_ROOM_NUM branch.
							mIsCompounds = false;
							mOprationType = OPRATION_ROOM_NUM;
						}
						mParentId = mOprationData.optJSONObject(position - 1).optString("propertyId");
						// Rows are cleared before the refresh so the previous level's items are
						// neither shown nor clicked while the child list loads.
						mOprationData = null;
						mListAdapter.notifyDataSetChanged();
						mListView.startRefresh();
					} else {
						// A final compound pick ends the screen, so the drill-down parent is
						// dropped. The compound is itself the property, handed back under the
						// keys a room pick uses.
						mParentId = null;
						intent.putExtra("oprationText", mOprationData.optJSONObject(position - 1).optString("propertyName"));
						intent.putExtra("parentId", mOprationData.optJSONObject(position - 1).optString("parentId"));
						intent.putExtra("cityId", mCityId);
						intent.putExtra("propertyId", mOprationData.optJSONObject(position - 1).optString("propertyId"));
						intent.putExtra("compoudsId", mOprationData.optJSONObject(position - 1).optString("propertyId"));
						intent.putExtra("cityName", mCityName);
						intent.putExtra("compoundsName", mOprationData.optJSONObject(position - 1).optString("propertyName"));
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				case OPRATION_ROOM_NUM:
					// A room entry without isEnd is one more level, and its propertyId becomes the
					// parent for the next load.
					if (!mOprationData.optJSONObject(position - 1).optBoolean("isEnd")) {
						mParentId = mOprationData.optJSONObject(position - 1).optString("propertyId");
						mOprationData = null;
						mListAdapter.notifyDataSetChanged();
						mListView.startRefresh();
					} else {
						// The result pairs this final room with the city and compound kept from
						// earlier clicks. cityId and cityName stay null if the screen was launched
						// at the compound level, since only a city click sets them.
						mRoomNum = mOprationData.optJSONObject(position - 1).optString("propertyName");
						intent.putExtra("oprationType", getIntent().getIntExtra("oprationType", -1));
						intent.putExtra("cityId", mCityId);
						intent.putExtra("propertyId", mOprationData.optJSONObject(position - 1).optString("propertyId"));
						intent.putExtra("compoudsId", mCompoudsId);
						
						intent.putExtra("cityName", mCityName);
						intent.putExtra("compoundsName", mCompoundsName);
						intent.putExtra("roomNum", mRoomNum);
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				case OPRATION_RELATION_TYPE:
					// Relation entries use the same position - 1 index as the JSON rows.
					intent.putExtra("relationType", mRelationTypeData[position - 1]);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case OPRATION_CUSTOMER_ADD_TYPE:
					intent.putExtra("relationType", mRelationTypeData[position - 1]);
					setResult(RESULT_OK, intent);
					finish();
					break;
				default:
					break;
				}
			}
		});
		// The title is chosen by the launch level; later level changes reset it in getView.
		switch (mOprationType) {
		case OPRATION_CITY:
			((TextView) findViewById(R.id.title_register)).setText(R.string.register_select_city);
			break;
		case OPRATION_COMPOUNDS:
			((TextView) findViewById(R.id.title_register)).setText(R.string.register_select_compounds);
			break;
		case OPRATION_ROOM_NUM:
			((TextView) findViewById(R.id.title_register)).setText(R.string.register_select_room);
			break;
		case OPRATION_RELATION_TYPE:
			((TextView) findViewById(R.id.title_register)).setText(R.string.register_select_owner);
			break;
		case OPRATION_CUSTOMER_ADD_TYPE:
			((TextView) findViewById(R.id.title_register)).setText(R.string.register_select_owner);
			break;
		default:
			break;
		}
		// The first load goes through the same refresh listener that the drill-down clicks use.
		mListView.startRefresh();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
		// Both load types are closed on destroy so no load is left pending for this finished
		// activity.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_DistrictCityList);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_PropertyList);
	}
	
	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// The refresh indicator is stopped before the null check, so it also stops when a load
		// returns nothing.
		mListView.complete();
		if (result == null) {
			return;
		}
		// A failed load arrives as an Error and is only shown as a toast; the current rows stay as
		// they were.
		if (result instanceof Error) {
			Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			JSONObject obj = (JSONObject) result;
			switch (type) {
			case TaskOrMethod_DistrictCityList:
				// Both task types store their items the same way, and a reply without "items"
				// leaves the rows unchanged.
				if (obj != null && obj.has("items")) {
					mOprationData = obj.optJSONArray("items");
					mListAdapter.notifyDataSetChanged();
				}
				break;
			case TaskOrMethod_PropertyList:
				if (obj != null && obj.has("items")) {
					mOprationData = obj.optJSONArray("items");
					mListAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}
}
