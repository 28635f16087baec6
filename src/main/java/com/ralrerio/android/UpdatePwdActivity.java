/*
 * Runs one of two password flows, picked by the "type" intent extra: changing the password (old,
 * new and confirmation fields) or resetting a forgotten one with a phone verification code.
 * onCreate picks the layout and initView wires the buttons. Each validating method toasts and
 * returns at the first failed check; otherwise it hashes passwords with MD5, shows the loading
 * dialog and starts a DataLoader task with this activity as the callback. taskFinished dismisses
 * that dialog and shows either the error text or a success dialog. onDestroy closes every task
 * type this screen can start.
 */
package com.ralrerio.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.MD5;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 修改密码Activity
 * 
 */
public class UpdatePwdActivity extends BaseActivity {

	/**
	 * Values of the "type" extra. Any other value, including the -1 default when the extra is
	 * absent, sets no layout in onCreate.
	 */
	public static final int UPDATE_PASSWORD = 0;
	public static final int FIND_PASSWORD = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int type = getIntent().getIntExtra("type", -1);
		if (type==UPDATE_PASSWORD){
			setContentView(R.layout.activity_update_pwd);
			((TextView) findViewById(R.id.title)).setText(getString(R.string.update_pwd));
		}else if (type==FIND_PASSWORD){
			setContentView(R.layout.activity_find_pwd);
			
			// In find mode the shared top bar is hidden and a separate back button is shown
			// instead. The forget-password view is reused with next-step text.
			findViewById(R.id.navbar_top).setVisibility(View.GONE);
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.title_register)).setText(getString(R.string.update_pwd_find_pwd));
			findViewById(R.id.login_forget_pwd).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.login_forget_pwd)).setText(getString(R.string.update_pwd_next_step));
		}
		((LLSHApplication) getApplication()).addActivity(this);
		// Runs after setContentView, because its findViewById calls need the chosen layout in
		// place.
		initView(type);
	}

	private void initView(final int type) {
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		final EditText item1Text = (EditText) findViewById(R.id.item1_text);
		final EditText item2Text = (EditText) findViewById(R.id.item2_text);
		final EditText item3Text = (EditText) findViewById(R.id.item3_text);
		// Only update mode attaches this listener; the switch inside checks the captured type
		// again.
		if (type==UPDATE_PASSWORD){
			TextView oprationBtn = (TextView) findViewById(R.id.opration_btn);
			oprationBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					switch (type) {
					case UPDATE_PASSWORD:
						String oldPwd = item1Text.getText().toString().trim();
						String newPwd = item2Text.getText().toString().trim();
						String newPwdConfirm = item3Text.getText().toString().trim();
						updatePwd(oldPwd,newPwd,newPwdConfirm);
						break;
					default:
						break;
					}
				}
				
			});
		}
		// In find mode the first field holds the phone number that the code request needs.
		if (type==FIND_PASSWORD){
			TextView verifyCodeBtn = (TextView) findViewById(R.id.send_check_num_btn);
			verifyCodeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String cellPhone = item1Text.getText().toString().trim();
					sendVerifyCode(cellPhone);
				}
			});
		}
		
	}
	
	/**
	 * Reads the four find-mode fields in order: phone, verification code, new password and
	 * confirmation.
	 */
	public void onRightTextClick(View v){
		EditText item1Text = (EditText) findViewById(R.id.item1_text);
		EditText item2Text = (EditText) findViewById(R.id.item2_text);
		EditText item3Text = (EditText) findViewById(R.id.item3_text);
		EditText item4Text = (EditText) findViewById(R.id.item4_text);
		String cellphone = item1Text.getText().toString().trim();
		String verifyCode = item2Text.getText().toString().trim();
		String newPassword = item3Text.getText().toString().trim();
		String newConfirmPassword = item4Text.getText().toString().trim();
		findPwd(cellphone,verifyCode,newPassword,newConfirmPassword);
	}
	
	/**
	 * Inputs arrive trimmed, so blank spaces count as empty. Checks run in order and the first
	 * failure stops the method; for example a new password "abc12" has 5 characters and fails the
	 * length rule.
	 */
	private void updatePwd(String oldPwd,String newPwd,String newPwdConfirm) {

		if (oldPwd.equalsIgnoreCase("")) {
			Toast.makeText(this,
					getString(R.string.update_pwd_input_old_pwd), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (newPwd.equalsIgnoreCase("")) {
			Toast.makeText(this,
					getString(R.string.update_pwd_input_new_pwd), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (newPwd.length() < 6) {
			Toast.makeText(this, getString(R.string.register_pwd_tips),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// equals is case-sensitive, so "Abc123" and "abc123" do not match.
		if (!newPwd.equals(newPwdConfirm)) {
			Toast.makeText(this, getString(R.string.update_pwd_pwd_not_same),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Only MD5 digests of the passwords are sent. The loading dialog appears only after both
		// digests are made, so an exception in hashing leaves no dialog open.
		HashMap<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("oldPassword", MD5.getStringMD5String(oldPwd));
			params.put("newPassword", MD5.getStringMD5String(newPwd));
			showDialogCustom(DIALOG_LOADING);
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_PasswordUpdate, params, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void findPwd(String cellphone, String verifyCode, String newPassword,String confirmNewPass) {

		if (cellphone.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.find_pwd_tips13),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The phone must be exactly 11 characters long; a 10-character entry is rejected. Its
		// characters are not checked for digits.
		if (cellphone.length() != 11) {
			Toast.makeText(this, getString(R.string.find_pwd_tips14),Toast.LENGTH_SHORT).show();
			return;
		}
		if (verifyCode.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.find_pwd_tips15),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (newPassword.equalsIgnoreCase("")) {
			Toast.makeText(this,
					getString(R.string.find_pwd_tips16), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (newPassword.length() < 6) {
			Toast.makeText(this, getString(R.string.register_pwd_tips),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!confirmNewPass.equals(newPassword)) {
			Toast.makeText(this, getString(R.string.find_pwd_tips17),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Phone and code are sent as typed; only the new password is hashed.
		HashMap<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("cellphone", cellphone);
			params.put("verifyCode", verifyCode);
			params.put("newPassword", MD5.getStringMD5String(newPassword));
			showDialogCustom(DIALOG_LOADING);
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_PasswordReset, params, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike findPwd, this only rejects an empty number and does no length check.
	 */
	private void sendVerifyCode(String cellPhone) {

		if (cellPhone.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.register_phone_num_tips),Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cellphone", cellPhone);
		params.put("codeType", "code");
		showDialogCustom(DIALOG_LOADING);
		DataLoader.getInstance().startTaskForResult(
				TaskType.TaskOrMethod_VerifyCodeGet, params, this);
	}
	
	/**
	 * Closes each of the three task types, whichever of them actually ran.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_PasswordUpdate);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_VerifyCodeGet);
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_PasswordReset);
    }

	/**
	 * The loading dialog is removed for every result, and a null result does nothing more. A
	 * result that is an Error shows its message; any other result is cast to JSONObject.
	 */
	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
		removeDialogCustom();
		if (result != null) {
			if (result instanceof Error) {
				Error error = (Error) result;
				Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT)
						.show();
			} else {
				JSONObject obj = (JSONObject) result;
				switch (type) {
				case TaskOrMethod_PasswordUpdate:
					// The update counts as a success only when "errcode" reads as the string "0".
					// RESULT_OK is set for the caller. Tapping the dialog finishes the
					// application's tracked activities, opens LoginActivity and closes this
					// screen.
					if(obj!=null && obj.has("errcode") && obj.optString("errcode").equals("0")){
						setResult(Activity.RESULT_OK);
						showTipsDialog(getString(R.string.update_pwd_tips12), null,
							new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((LLSHApplication)getApplication()).finishActivityList();
									startActivity(new Intent(UpdatePwdActivity.this, LoginActivity.class));
									finish();
								}
							}, null);
					}
					break;
				case TaskOrMethod_PasswordReset:
					// Reset compares "errcode" as an int, so both "0" and 0 count as success; the
					// dialog then just closes this screen.
					if(obj!=null && obj.has("errcode") && obj.optInt("errcode")==0){
						showTipsDialog(getString(R.string.opration_success), null, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}, null);
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
