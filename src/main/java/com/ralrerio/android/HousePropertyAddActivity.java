/*
 * Shows a drill-down list for adding a property to the customer, with the level chosen by the
 * "addType" extra. A refresh loads city or property rows through DataLoader, and taskFinished
 * stores the returned "items" array in mListData for the adapter. Tapping a row whose "isEnd" is
 * true sends an add request. Tapping any other row opens another instance of this activity one
 * level deeper, carrying title, parentId and, from the city level, cityId. After a successful add,
 * the returned item goes to the top of the stored property array, which is also saved as
 * "CustomerProperties".
 */
package com.ralrerio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.db.DBManager;
import com.ralrerio.layout.ReusableCell;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.PropertyAddType;
import com.ralrerio.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HousePropertyAddActivity extends ListViewActivity {
	private JSONArray mListData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 放入Activity管理中
		((LLSHApplication) getApplication()).addActivity(this);

		mListView.setRemoreable(false);
		mListView.startRefresh();
	}

	@Override
	public void setTitle(TextView textView) {
		textView.setText(getIntent().getStringExtra("title"));
	}

	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A reused row must carry its ReusableCell as the view tag, because the cast below
				// reads it back. Each new row gets a fixed height of 50dp converted to pixels.
				if (convertView == null) {
					convertView = new ReusableCell(HousePropertyAddActivity.this, ReusableCell.PAGE_HousePropertyAdd)
							.getView();
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(HousePropertyAddActivity.this,
									50.0F)));
				}

				((ReusableCell) convertView.getTag()).setData(mListData.optJSONObject(position));

				return convertView;
			}

			@Override
			public int getCount() {
				// The count is 0 until the first load fills mListData, so the list starts empty.
				return mListData == null ? 0 : mListData.length();
			}
		};

	}

	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view, int position, long id) {
		// Click positions are one ahead of mListData indexes, so a click at position 1 reads item
		// 0. A click at position 0 asks for index -1, where optJSONObject gives null and the else
		// branch returns.
		JSONObject obj = mListData.optJSONObject(position - 1);

		if (obj != null && obj.has("isEnd") && obj.optBoolean("isEnd")) {
			// 确定
			showDialogCustom(DIALOG_LOADING);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("propertyId", obj.optString("propertyId"));
			params.put("relationType", "1");
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerPropertyAdd, params, this);
		} else {// 再次跳转
			if (obj == null)
				return;
			Intent intent = new Intent(this, HousePropertyAddActivity.class);
			// The child level is always a property list, so a city leads to properties and every
			// deeper level keeps drilling by parentId. cityId is passed on only when leaving the
			// city level.
			intent.putExtra("addType", PropertyAddType.AddType_PropertyList);
			switch ((PropertyAddType) getIntent().getSerializableExtra("addType")) {
			case AddType_City:
				intent.putExtra("title", obj.optString("cityName"));
				intent.putExtra("parentId", obj.optString("cityId"));
				intent.putExtra("cityId", obj.optString("cityId"));
				break;
			case AddType_PropertyList:
				intent.putExtra("title", obj.optString("propertyName"));
				intent.putExtra("parentId", obj.optString("propertyId"));
				break;
			}
			startActivity(intent);
		}
	}

	@Override
	public void OnRemoreListener() {

	}

	@Override
	public void OnRefreshListener() {
		// The city level sends no parameters. A property-list level sends the cityId and parentId
		// it was started with.
		switch ((PropertyAddType) getIntent().getSerializableExtra("addType")) {
		case AddType_City:
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_DistrictCityList, null, this);
			break;
		case AddType_PropertyList:
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("cityId", getIntent().getStringExtra("cityId"));
			params.put("parentId", getIntent().getStringExtra("parentId"));

			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_PropertyList, params, this);
			break;
		}
	}

	@Override
	public void taskFinished(TaskType taskType, Object param, boolean isHistory) {
		// The loading dialog and the list's refresh state are cleared for every result, errors
		// included, so neither stays on screen after a failure.
		super.taskFinished(taskType, param, isHistory);
		removeDialogCustom();
		mListView.complete();
		if (param != null) {
			// A failed add is shown in a dialog that cannot be cancelled, while a failed list load
			// only gets a toast. The return keeps the previously loaded rows in place.
			if (param instanceof Error) {
				if (taskType == TaskType.TaskOrMethod_CustomerPropertyAdd)
					new AlertDialog.Builder(this).setCancelable(false)
							.setMessage(((Error) param).getMessage())
							.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				else
					Toast.makeText(this, ((Error) param).getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			switch (taskType) {
			case TaskOrMethod_DistrictCityList:
			case TaskOrMethod_PropertyList:
				// mListData is replaced only when the reply has "items"; otherwise the old rows
				// stay, but the adapter is still notified.
				if (param instanceof JSONObject && ((JSONObject) param).has("items"))
					mListData = ((JSONObject) param).optJSONArray("items");

				if (mListAdapter != null)
					mListAdapter.notifyDataSetChanged();
				break;
			case TaskOrMethod_CustomerPropertyAdd:
				// 1、保存新添加记录
				// 2、finish
				if (param instanceof JSONObject) {
					// The new item is inserted first and the result is set back into DataLoader
					// before the lookup below, and the same array is then saved as a string.
					if (((JSONObject) param).has("item")) {
						JSONArray arr = DataLoader.getInstance().insertStacktop(
								DataLoader.getInstance().getPropertyArr(),
								((JSONObject) param).optJSONObject("item"));
						DataLoader.getInstance().setPropertyArr(arr);
						// the rows moved down one: find the current property again
						DataLoader.getInstance().getPropertyDefault();
						DBManager.getInstance().saveConfig("CustomerProperties", arr.toString());
					}

					// The success dialog appears even when the reply has no "item". Confirming it
					// asks the application to remove the activities registered under this class
					// name, which closes every level of the drill-down.
					new AlertDialog.Builder(this).setCancelable(false)
							.setTitle(getResources().getString(R.string.notify))
							.setMessage(getResources().getString(R.string.property_add_success))
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((LLSHApplication) getApplication())
											.removeActivityByName(HousePropertyAddActivity.class.getName());
								}
							}).show();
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
		// 从Activity管理中移除
		((LLSHApplication) getApplication()).removeActivity(this);
	}

}
