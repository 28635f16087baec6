/*
 * Lists the user's properties from DataLoader's shared property array. Through confirm dialogs,
 * the user can switch to or delete a property that is not the default and whose relationType is
 * "1". The right-hand nav text opens HousePropertyAddActivity at the city step. Switch and delete
 * start DataLoader tasks with this activity as receiver. Results arrive in taskFinished, which
 * clears the loading dialog, shows errors as toasts, and after a delete trims and saves the array.
 * For both tasks it then sends event 3, requests a notify count and refreshes the list.
 */
package com.ralrerio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.db.DBManager;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.EventManager;
import com.ralrerio.model.PropertyAddType;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 不动产
 * 
 *
 */
public class HousePropertyActivity extends BaseActivity {

	private ListView mListView;
	/**
	 * Row of the delete the user last confirmed; -1 means none yet, and taskFinished refuses a
	 * delete result while it is -1.
	 */
	private int mDeletePropertyIndex = -1;
	private ContentAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_houseproperty);
		
		((LLSHApplication) getApplication()).addActivity(this);
		
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_textview_rightadd).setVisibility(View.VISIBLE);
		
		((TextView) findViewById(R.id.navbar_top_titleview)).setText(getString(R.string.my_community));
		
		initListView();
	}
	
	private void initListView() {
		mListView = (ListView) findViewById(R.id.houseproperty_listview);
		mListView.setAdapter(mAdapter = new ContentAdapter() {
			@Override
			public int getCount() {
				// Reads the shared array on every call, so notifyDataSetChanged picks up changes
				// made elsewhere; a null array yields no rows.
				return DataLoader.getInstance().getPropertyArr() != null ? DataLoader.getInstance().getPropertyArr().length() : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only fresh rows build a ReusableCell; the cast below relies on the view from
				// getView() carrying that cell as its tag.
				if (convertView == null) {
					// 10006: house property cell type
					ReusableCell cell = new ReusableCell(HousePropertyActivity.this, ReusableCell.PAGE_HouseProperty);
					convertView = cell.getView();
				}
				((ReusableCell)convertView.getTag()).setData(DataLoader.getInstance().getPropertyArr().optJSONObject(position));
				
				return convertView;
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final JSONObject obj = DataLoader.getInstance().getPropertyArr().optJSONObject(position);
				// Default properties and other relation types ignore taps; the relationType match
				// is case-insensitive.
				if (!obj.optBoolean("isDefault") && obj.optString("relationType").equalsIgnoreCase("1")) {
					AlertDialog dialog = new AlertDialog.Builder(HousePropertyActivity.this)
						.setTitle(getResources().getString(R.string.notify))
						.setMessage(String.format(getResources().getString(R.string.property_turn), obj.optString("propertyAlias")))
						.setNegativeButton(getResources().getString(R.string.cancel), null)
						.setPositiveButton(getResources().getString(R.string.confirm), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// This loading dialog stays up until taskFinished removes
										// it.
										showDialogCustom(DIALOG_LOADING_CUSTOM);
										
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("propertyId", obj.optString("propertyId"));
										DataLoader.getInstance().startTaskForResult(
												TaskType.TaskOrMethod_CustomerSwitchProperty, 
												map, 
												HousePropertyActivity.this);
									}
						}).create();
					dialog.show();	
				}
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final JSONObject obj = DataLoader.getInstance().getPropertyArr().optJSONObject(position);
				if (!obj.optBoolean("isDefault") && obj.optString("relationType").equalsIgnoreCase("1")) {
					AlertDialog dialog = new AlertDialog.Builder(HousePropertyActivity.this)
						.setCancelable(false)
						.setTitle(getResources().getString(R.string.notify))
						.setMessage(String.format(getResources().getString(R.string.property_delete), obj.optString("propertyAlias")))
						.setNegativeButton(getResources().getString(R.string.cancel), null)
						.setPositiveButton(getResources().getString(R.string.confirm), 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stored only on confirm, so cancelling leaves any earlier index
								// untouched.
								mDeletePropertyIndex = position;
								
								showDialogCustom(DIALOG_LOADING);
								
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("propertyId", obj.optString("propertyId"));
								DataLoader.getInstance().startTaskForResult(
										TaskType.TaskOrMethod_CustomerPropertyDelete, 
										map, 
										HousePropertyActivity.this);
							}
						}).create();
					dialog.show();	
				}
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}
	
	public void onRightTextClick(View v) {
		Intent intent = new Intent(this, HousePropertyAddActivity.class);
		// The add flow starts at the city level; the title extra labels that step.
		intent.putExtra("addType", PropertyAddType.AddType_City);
		intent.putExtra("title", getResources().getString(R.string.propertyadd_city));
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on return, e.g. from the add screen, in case the shared array changed
		// meanwhile.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType task, Object result, boolean isHistory) {
		super.taskFinished(task, result, isHistory);
		// Cleared for every result, including errors and unhandled tasks.
		removeDialogCustom();
		if (result != null) {
			// An Error object is how a failed task reports; its message is toasted and the list is
			// left unchanged.
			if (result instanceof Error) {
				Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				switch (task) {
				case TaskOrMethod_CustomerPropertyDelete:
					// Needs a JSONObject result and a pending row; e.g. index 2 in a five-entry
					// array removes that entry, leaving four.
					if (result instanceof JSONObject && mDeletePropertyIndex != -1) {
						try {
							Utils.removeFromJSONArry(mDeletePropertyIndex, DataLoader.getInstance().getPropertyArr());
							// rows after the removed one moved up: find the current property again
							DataLoader.getInstance().getPropertyDefault();
							// Saves the trimmed array as text under "CustomerProperties" so stored
							// data matches memory.
							DBManager.getInstance().saveConfig("CustomerProperties", DataLoader.getInstance().getPropertyArr().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
					break;
				case TaskOrMethod_CustomerSwitchProperty:
					
					break;
				default:
					// Any other task returns here, skipping the event, the count request and the
					// refresh below.
					return;
				}
				
				// 3: property switched
				EventManager.getInstance().sendMessage(3, new Object());
				// Requested with no parameters and no receiver for the result.
				DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PlatformNotifyCount, null, null);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
