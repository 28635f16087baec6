/*
 * Screen that adds a household member, deletes one, approves or refuses a join request, or shows
 * an invited member, chosen by the integer "opration" extra. onCreate reads the mode and, for
 * every mode but adding, parses the "oprationData" extra into a JSON object. initView then
 * relabels a shared form layout for that mode and wires the action buttons. Clicks show a loading
 * dialog and hand a parameter map to the DataLoader singleton, with this activity as listener.
 * taskFinished removes the dialog, reports errors by toast, and on errcode 0 shows a tip dialog
 * that sets a result and finishes.
 */
package com.ralrerio.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加、删除、审核家庭成员
 * 
 */
public class HouseholdsOprationActivity extends BaseActivity {
	/**
	 * Values expected in the "opration" intent extra; any other value, including the default 0,
	 * leaves the form unconfigured and makes the button click do nothing.
	 */
	public static final int OPRATION_CUSTOMER_ADD = 1;
	public static final int OPRATION_CUSTOMER_DELETE = 2;
	public static final int OPRATION_VERIFYREQUESTL = 3;
	public static final int OPRATION_INVITE_CODE = 4;
	/**
	 * Current mode, one of the OPRATION_ constants, read once in onCreate and used by both
	 * initView and the button's click handler.
	 */
	private int mOpration;
	/**
	 * Record passed in by the caller for delete, verify and invite modes; it supplies the
	 * displayed fields and the ids sent to the server. It is not set in add mode.
	 */
	private JSONObject mOprationData;
	/**
	 * Rooms from DataLoader, filled only in add mode; an item's index matches the room spinner
	 * position.
	 */
	private JSONArray mPropertyArr;
	/**
	 * 1-based relation code sent as relationType: spinner position plus one, so position 0 gives
	 * "1". It stays 0 until the relation spinner reports a selection.
	 */
	private int mRelationTypeSelect = 0;
	/**
	 * 0-based index into mPropertyArr of the chosen room.
	 */
	private int mPropertyIdSelect = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication)getApplication()).addActivity(this);
		setContentView(R.layout.activity_house_opration);
		// initView runs only when there is an intent; the JSON is parsed first because initView
		// reads it in every mode but add.
		if(getIntent()!=null){
			mOpration = getIntent().getIntExtra("opration", 0);
			if(mOpration==OPRATION_CUSTOMER_DELETE||mOpration==OPRATION_VERIFYREQUESTL||mOpration==OPRATION_INVITE_CODE){
				try {
					mOprationData = new JSONObject(getIntent().getStringExtra("oprationData"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			initView();
		}
	}

	public void initView() {
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.title);
		TextView oprationBtn = (TextView) findViewById(R.id.opration_btn);
		oprationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (mOpration) {
				case OPRATION_CUSTOMER_ADD:{
					String relationTypeText = ((EditText) findViewById(R.id.item1_value)).getText().toString();
					String[] relationTypeData = getResources().getStringArray(R.array.register_relation_types);
					int relationType = 0;
					for (int i=0; i<relationTypeData.length; i++) {
						if(relationTypeData[i].equals(relationTypeText)){
							relationType = i+1;
						}
					}
					String cellphone = ((TextView) findViewById(R.id.item4_value)).getText().toString();
					String password = ((TextView) findViewById(R.id.item5_value)).getText().toString();
					String fullname = ((TextView) findViewById(R.id.item3_value)).getText().toString();
					// Empty fields (or no room to choose) are checked before password length, so a
					// blank form gets the "not finished" tip rather than the password tip.
					if(fullname.equalsIgnoreCase("")||cellphone.equalsIgnoreCase("")||password.equalsIgnoreCase("")||mPropertyArr==null||mPropertyArr.length()==0){
						Toast.makeText(HouseholdsOprationActivity.this, getString(R.string.msg_no_finish_tips), Toast.LENGTH_SHORT).show();
					}else{
						// Length is measured after trimming, yet the untrimmed text is sent: "
						// abcde " counts as 5 and is rejected, while "abcdef " passes and is sent
						// with its trailing space.
						if(password.trim().length()<6){
							Toast.makeText(HouseholdsOprationActivity.this, getString(R.string.house_tips_pwd), Toast.LENGTH_SHORT).show();
						}else{
							showDialogCustom(DIALOG_LOADING);
							HashMap<String, Object> params = new HashMap<String, Object>();
							// The room spinner's index picks the server id, e.g. selection 1 sends
							// the propertyId of mPropertyArr's second item; relationType goes as a
							// string, such as "3" for spinner position 2.
							params.put("propertyId", mPropertyArr.optJSONObject(mPropertyIdSelect).optString("propertyId"));
							params.put("relationType", mRelationTypeSelect+"");
							params.put("cellphone", cellphone);
							params.put("password", password);
							params.put("fullName", fullname);
							DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerAdd, params, HouseholdsOprationActivity.this);
						}
					}
				}
					break;
					
				// Deleting needs no input; both ids come from the record passed in, and the same
				// ids are handed back to the caller on success.
				case OPRATION_CUSTOMER_DELETE:{
					showDialogCustom(DIALOG_LOADING);
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("propertyId", mOprationData.optString("propertyId"));
					params.put("customerId", mOprationData.optString("customerId"));
					DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerDelete, params, HouseholdsOprationActivity.this);
				}
					break;
			
				case OPRATION_VERIFYREQUESTL:
					// Approve sends dealStatus "1"; the refuse button set up in initView sends
					// "2".
					loadVerifyData("1");
					break;
					
				// Invite mode hides this button, so the click has nothing to do.
				case OPRATION_INVITE_CODE:
					
					break;

				default:
					break;
				}
			}
		});
		// Add, delete and verify use the first tab name as title and invite uses the third, so the
		// array needs at least three items.
		String[] tabName = getResources().getStringArray(R.array.households_tabbar_names);
		switch (mOpration) {
		// Add mode hides the relation and room text fields, shows spinners in their place and
		// reveals the password row.
		case OPRATION_CUSTOMER_ADD:{
			title.setText(tabName[0]);
			// 添加
			oprationBtn.setVisibility(View.VISIBLE);
			oprationBtn.setText(getString(R.string.house_add));
			((TextView) findViewById(R.id.item1_key)).setText(getString(R.string.house_he_is));
			
			((TextView) findViewById(R.id.item2_key)).setText(getString(R.string.house_room_num));
			
			((TextView) findViewById(R.id.item3_key)).setText(getString(R.string.user_center_name));
			
			((TextView) findViewById(R.id.item4_key)).setText(getString(R.string.user_center_phone));
			
			findViewById(R.id.pwd_layout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.item5_key)).setText(getString(R.string.user_center_pwd));
			
			((EditText) findViewById(R.id.item1_value)).setVisibility(View.GONE);
			
			((EditText) findViewById(R.id.item2_value)).setVisibility(View.GONE); 
			
			((EditText) findViewById(R.id.item3_value)).setEnabled(true);
			((EditText) findViewById(R.id.item3_value)).setHint(getString(R.string.house_tips_name));
			
			((EditText) findViewById(R.id.item4_value)).setEnabled(true);
			((EditText) findViewById(R.id.item4_value)).setHint(getString(R.string.house_tips_phone));
			
			// 关系
			final String[] relationData = getResources().getStringArray(R.array.register_relation_types);
			Spinner spinnerRelation = (Spinner) findViewById(R.id.item1_spinner);
			spinnerRelation.setVisibility(View.VISIBLE);
			// Spinner positions line up with register_relation_types, the same array the other
			// modes index with a 1-based code.
			spinnerRelation.setAdapter(new OprationAdapter(relationData));
			spinnerRelation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					mRelationTypeSelect = position+1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			// 房间
			mPropertyArr = DataLoader.getInstance().getPropertyArr();
			String[] propertyData = null;
			if(mPropertyArr!=null&&mPropertyArr.length()>0){
				propertyData = new String[mPropertyArr.length()];
				for (int i=0; i<mPropertyArr.length(); i++) {
					propertyData[i] = mPropertyArr.optJSONObject(i).optString("propertyDesc");
				}
			}
			Spinner spinnerProperty = (Spinner) findViewById(R.id.item2_spinner);
			spinnerProperty.setVisibility(View.VISIBLE);
			spinnerProperty.setAdapter(new OprationAdapter(propertyData));
			spinnerProperty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					mPropertyIdSelect = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		}
			break;
			
		// Delete, verify and invite share the same display of the passed record; delete adds a red
		// action button.
		case OPRATION_CUSTOMER_DELETE:
			title.setText(tabName[0]);
			// 删除
			oprationBtn.setVisibility(View.VISIBLE);
			oprationBtn.setText(getString(R.string.delete));
			((TextView) findViewById(R.id.item1_key)).setText(getString(R.string.house_he_is));
			
			((TextView) findViewById(R.id.item2_key)).setText(getString(R.string.user_center_name));
			
			((TextView) findViewById(R.id.item3_key)).setText(getString(R.string.user_center_phone));
			
			((TextView) findViewById(R.id.item4_key)).setText(getString(R.string.user_center_address));
			
			// 关系
			String[] relationTypeData = getResources().getStringArray(R.array.register_relation_types);
			// relationType is stored 1-based, so "2" shows relationTypeData[1]; the lookup and
			// disabling are skipped when the key is absent or blank.
			if(mOprationData.has("relationType")&&!mOprationData.optString("relationType").equalsIgnoreCase("")){
				((EditText) findViewById(R.id.item1_value)).setText(relationTypeData[Integer.parseInt(mOprationData.optString("relationType"))-1]);
				((EditText) findViewById(R.id.item1_value)).setEnabled(false);
			}
			// 名字
			((TextView) findViewById(R.id.item2_value)).setText(mOprationData.optString("fullName"));
			// 电话
			((TextView) findViewById(R.id.item3_value)).setText(mOprationData.optString("cellphone"));
			// 地址
			((EditText) findViewById(R.id.item4_value)).setText(mOprationData.optString("propertyDesc"));
			//删除
			((TextView) findViewById(R.id.opration_btn)).setBackgroundResource(R.drawable.btn_red_selector);
			break;
			
		case OPRATION_VERIFYREQUESTL:
			title.setText(tabName[0]);
			// 审核
			oprationBtn.setVisibility(View.VISIBLE);
			oprationBtn.setText(getString(R.string.house_arrow_verify));
			
			((TextView) findViewById(R.id.item1_key)).setText(getString(R.string.house_he_is));
			((TextView) findViewById(R.id.item2_key)).setText(getString(R.string.user_center_name));
			((TextView) findViewById(R.id.item3_key)).setText(getString(R.string.user_center_phone));
			((TextView) findViewById(R.id.item4_key)).setText(getString(R.string.user_center_address));
			// 关系
			String[] relationTypeData2 = getResources().getStringArray(R.array.register_relation_types);
			if(mOprationData.has("relationType")&&!mOprationData.optString("relationType").equalsIgnoreCase("")){
				((EditText) findViewById(R.id.item1_value)).setText(relationTypeData2[Integer.parseInt(mOprationData.optString("relationType"))-1]);
				((EditText) findViewById(R.id.item1_value)).setEnabled(false);
			}
			// 名字
			((TextView) findViewById(R.id.item2_value)).setText(mOprationData.optString("fullName"));
			// 电话
			((TextView) findViewById(R.id.item3_value)).setText(mOprationData.optString("cellphone"));
			// 地址
			((EditText) findViewById(R.id.item4_value)).setText(mOprationData.optString("propertyDesc"));
			// 拒绝
			TextView refuseBtn = (TextView) findViewById(R.id.opration_btn2);
			// Refusal reuses loadVerifyData with dealStatus "2", so both buttons end in the same
			// VerifyRequestApprove task and the same result handling.
			refuseBtn.setText(getString(R.string.house_refuse_verify));
			refuseBtn.setVisibility(View.VISIBLE);
			refuseBtn.setBackgroundResource(R.drawable.btn_red_selector);
			refuseBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loadVerifyData("2");
				}
			});
			break;
			
		case OPRATION_INVITE_CODE:
			// Invite mode only displays the record; with the action button hidden there is no
			// request to send.
			oprationBtn.setVisibility(View.GONE);
			title.setText(tabName[2]);
			// 邀请
			((TextView) findViewById(R.id.item1_key)).setText(getString(R.string.house_he_is));
			((TextView) findViewById(R.id.item2_key)).setText(getString(R.string.user_center_name));
			((TextView) findViewById(R.id.item3_key)).setText(getString(R.string.user_center_phone));
			((TextView) findViewById(R.id.item4_key)).setText(getString(R.string.user_center_address));
			// 关系
			String[] relationTypeData3 = getResources().getStringArray(R.array.register_relation_types);
			if(mOprationData.has("relationType")&&!mOprationData.optString("relationType").equalsIgnoreCase("")){
				((EditText) findViewById(R.id.item1_value)).setText(relationTypeData3[Integer.parseInt(mOprationData.optString("relationType"))-1]);
				((EditText) findViewById(R.id.item1_value)).setEnabled(false);
			}
			// 名字
			((TextView) findViewById(R.id.item2_value)).setText(mOprationData.optString("fullName"));
			// 电话
			((TextView) findViewById(R.id.item3_value)).setText(mOprationData.optString("cellphone"));
			// 地址
			((EditText) findViewById(R.id.item4_value)).setText(mOprationData.optString("propertyDesc"));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Spinner adapter over a plain string array; a null array yields zero rows. getItem and
	 * getItemId return placeholders, so the listeners track selections by position instead.
	 */
	class OprationAdapter extends BaseAdapter
	{
		private String[] mData;
		public OprationAdapter(String[] data) {
			mData = data;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when the spinner offers no recycled view; a recycled row just
			// gets new text.
			if(convertView == null){
				convertView = ViewGroup.inflate(HouseholdsOprationActivity.this, R.layout.item_customer_add_, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.name);
			textView.setText(mData[position]);
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return mData==null?0:mData.length;
		}
		
	}
	
	/**
	 * Sends the approve or refuse decision for the request in mOprationData after showing the
	 * loading dialog that taskFinished later removes.
	 */
	private void loadVerifyData(String dealStatus){
		showDialogCustom(DIALOG_LOADING);
		HashMap<String, Object> verityParams = new HashMap<String, Object>();
		verityParams.put("requestId", mOprationData.optString("requestId"));
		verityParams.put("dealStatus", dealStatus);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_VerifyRequestApprove, verityParams, HouseholdsOprationActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks DataLoader to close each of the three task types this screen starts; removeActivity
		// below pairs with addActivity in onCreate.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerAdd);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerDelete);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_VerifyRequestApprove);
		((LLSHApplication)getApplication()).removeActivity(this);
	}
	
	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		// The loading dialog is removed for every finished task, whatever the outcome.
		removeDialogCustom();
		if(result!=null){
			// An Error result shows its message; any other non-null result is cast to JSONObject,
			// and a missing or non-zero errcode ends with no message.
			if(result instanceof Error){
				Toast.makeText(HouseholdsOprationActivity.this, ((Error)result).getMessage(), Toast.LENGTH_SHORT).show();
			}else{
				JSONObject obj = (JSONObject) result;
				switch (type) {
				case TaskOrMethod_CustomerAdd:{
					if(obj!=null&&obj.has("errcode")&&obj.optInt("errcode")==0){
						// 添加成功
						setResult(RESULT_OK);
						showTipsDialog(null, getString(R.string.house_add_success), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}}, null);
					}
				}
					break;
					
				case TaskOrMethod_CustomerDelete:{
					if(obj!=null&&obj.has("errcode")&&obj.optInt("errcode")==0){
						// 删除成功
						setResult(RESULT_OK);
						showTipsDialog(null, getString(R.string.house_delete_success), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.putExtra("propertyId", mOprationData.optString("propertyId"));
								intent.putExtra("customerId", mOprationData.optString("customerId"));
								// On confirm this replaces the earlier RESULT_OK with
								// Configs.REQUESTCODE_CustomerDelete as the result code, carrying
								// the deleted member's propertyId and customerId.
								setResult(Configs.REQUESTCODE_CustomerDelete, intent);
								finish();
							}}, null);
					}
				}
					break;
					
				case TaskOrMethod_VerifyRequestApprove:
					// Only errcode 0 shows success, and RESULT_OK is set only when the dialog is
					// confirmed.
					if(obj==null||!obj.has("errcode")||obj.optInt("errcode")!=0) break;
					showTipsDialog(null, getString(R.string.opration_success), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
							finish();
						}}, null);
					break;
					
				default:
					break;
				}
			}
		}
	}
}
