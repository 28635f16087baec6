/*
 * Runs a registration flow that picks a city, then a compound, then a room. Each pick happens in
 * RegisterOprationsActivity, launched for a result with an operation type. onActivityResult copies
 * the returned names into the labels and the returned ids into the fields. Those fields decide
 * which selections are allowed and what is sent on. The next-step button passes the chosen
 * propertyId, plus the caller's isInviteRegister flag, to RegisterSubmitActivity.
 */
package com.ralrerio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.model.Configs;

/**
 * 注册绑定界面
 *
 */
public class RegisterActivity extends BaseActivity{
	/**
	 * Set only by a city result; while it is null or empty, compound selection is blocked.
	 */
	private String mCityId;
	/**
	 * Sent as "parentId" when rooms are requested.
	 */
	private String mCompoudsId;
	/**
	 * Blocks room selection while null or empty, and blocks the next step only while null.
	 */
	private String mPropertyId;
	/**
	 * Remembers which picker was last launched; only the compounds result branch checks it.
	 */
	private int mOprationType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication)getApplication()).addActivity(this);
		setContentView(R.layout.activity_register);
		initView();
	}
	
	public void initView() {
		findViewById(R.id.navbar_top).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title_register)).setText(getString(R.string.register));
		findViewById(R.id.city_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOprationType = RegisterOprationsActivity.OPRATION_CITY;
				Intent intent = new Intent(RegisterActivity.this,RegisterOprationsActivity.class);
				intent.putExtra("oprationType", RegisterOprationsActivity.OPRATION_CITY);
				// The label's current text is passed on as the picker's title.
				intent.putExtra("title", ((TextView)findViewById(R.id.city_text)).getText().toString());
				startActivityForResult(intent, Configs.REQUESTCODE_RegisterOpration);
			}
		});
		findViewById(R.id.compounds_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compounds depend on a chosen city, so the picker does not open without one.
				if(mCityId == null || mCityId.equalsIgnoreCase("")){
					Toast.makeText(RegisterActivity.this, getString(R.string.register_select_city), Toast.LENGTH_SHORT).show();
					return;
				}
				mOprationType = RegisterOprationsActivity.OPRATION_COMPOUNDS;
				Intent intent = new Intent(RegisterActivity.this,RegisterOprationsActivity.class);
				intent.putExtra("oprationType", RegisterOprationsActivity.OPRATION_COMPOUNDS);
				intent.putExtra("title", ((TextView)findViewById(R.id.compounds_text)).getText().toString());
				intent.putExtra("cityId", mCityId);
				startActivityForResult(intent, Configs.REQUESTCODE_RegisterOpration);
			}
		});
		findViewById(R.id.room_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Room selection is gated on mPropertyId, not on mCompoudsId, even though the
				// latter is what gets sent.
				if(mPropertyId == null || mPropertyId.equalsIgnoreCase("")){
					Toast.makeText(RegisterActivity.this, getString(R.string.register_select_compounds), Toast.LENGTH_SHORT).show();
					return;
				}
				mOprationType = RegisterOprationsActivity.OPRATION_ROOM_NUM;
				Intent intent = new Intent(RegisterActivity.this,RegisterOprationsActivity.class);
				intent.putExtra("oprationType", RegisterOprationsActivity.OPRATION_ROOM_NUM);
				intent.putExtra("title", ((TextView)findViewById(R.id.room_text)).getText().toString());
				intent.putExtra("parentId", mCompoudsId);
				startActivityForResult(intent, Configs.REQUESTCODE_RegisterOpration);
			}
		});
		findViewById(R.id.next_step).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPropertyId == null){
					Toast.makeText(RegisterActivity.this, getString(R.string.msg_no_finish_tips), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(RegisterActivity.this,RegisterSubmitActivity.class);
				intent.putExtra("propertyId", mPropertyId);
				intent.putExtra("isInviteRegister", getIntent().getBooleanExtra("isInviteRegister", false));
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case Configs.REQUESTCODE_RegisterOpration:{
			if(resultCode == Activity.RESULT_OK){
				// The operation type is read back from the result, not from mOprationType, to
				// decide which branch applies.
				int opration = data.getIntExtra("oprationType", -1);
				switch(opration){
				case RegisterOprationsActivity.OPRATION_CITY:{
					if(data != null){
						((TextView)findViewById(R.id.city_text)).setText(data.getStringExtra("oprationText"));
						// A city result overwrites all three ids and all three labels, so the
						// compound and room values take whatever the picker returned with the new
						// city.
						mCityId = data.getStringExtra("cityId");
						mPropertyId = data.getStringExtra("propertyId");
						mCompoudsId = data.getStringExtra("compoudsId");
						((TextView)findViewById(R.id.city_text)).setText(data.getStringExtra("cityName"));
						((TextView)findViewById(R.id.compounds_text)).setText(data.getStringExtra("compoundsName"));
						((TextView)findViewById(R.id.room_text)).setText(data.getStringExtra("roomNum"));
					}
				}break;
				case RegisterOprationsActivity.OPRATION_COMPOUNDS:{
					// Applied only when the compounds picker was the last one launched.
					if(data != null && mOprationType == RegisterOprationsActivity.OPRATION_COMPOUNDS){
						((TextView)findViewById(R.id.compounds_text)).setText(data.getStringExtra("compoundsName"));
						((TextView)findViewById(R.id.room_text)).setText(data.getStringExtra("roomNum"));
						// Both ids are replaced, so a new compound brings in the property and
						// compound ids that came with it.
						mPropertyId = data.getStringExtra("propertyId");
						mCompoudsId = data.getStringExtra("compoudsId");
					}
				}break;
				case RegisterOprationsActivity.OPRATION_ROOM_NUM:{
					if(data != null){
						((TextView)findViewById(R.id.room_text)).setText(data.getStringExtra("roomNum"));
						// A room result changes only the property id and room label; the compound
						// id stays as it was.
						mPropertyId = data.getStringExtra("propertyId");
					}
				}break;
				}
			}
		}break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication)getApplication()).removeActivity(this);
	}

	

}
