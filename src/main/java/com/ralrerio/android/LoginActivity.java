/*
 * Runs the login screen, pre-filling the phone field from stored login parameters and then logging
 * out through DataLoader and wiping all shared preferences. The login button checks both fields,
 * hashes the password with MD5, shows a loading dialog and starts the customer-login task with
 * this activity as the callback. taskFinished closes the dialog and opens MainActivity only when
 * the result is a JSONObject; any other outcome re-enables the button. Cancelling the dialog or
 * destroying the activity closes the login task, and releasing the back key ends the process.
 */
package com.ralrerio.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.handler.SharedPreferenceHandler;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.MD5;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LLSHApplication)getApplication()).addActivity(this);
		setContentView(R.layout.activity_login);
		initView();
	}

	public void initView() {
		View navbarView = findViewById(R.id.navbar_top);
		navbarView.setVisibility(View.GONE);
		((TextView)findViewById(R.id.title_register)).setText(getString(R.string.login));
		findViewById(R.id.login_forget_pwd).setVisibility(View.VISIBLE);
		((EditText)findViewById(R.id.login_phone_num)).setInputType(InputType.TYPE_CLASS_NUMBER);
		
		findViewById(R.id.login_forget_pwd).setOnClickListener(onClickListener);
		findViewById(R.id.login_btn).setOnClickListener(onClickListener);
		findViewById(R.id.login_register_btn).setOnClickListener(onClickListener);
		findViewById(R.id.login_register_code_btn).setOnClickListener(onClickListener);
		
		// The saved phone number is read before the logout and preference wipe below, because
		// removing all shared preferences first would leave nothing to pre-fill.
		String[] loginInfo = null;
		try {
			loginInfo = SharedPreferenceHandler.getLoginParams(this);
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Only the first element is used, as the login name.
		if(loginInfo != null && loginInfo.length > 0) {
			((EditText)findViewById(R.id.login_phone_num)).setText(loginInfo[0]);
		}
		//注销自定义接口 //清空共享参数
		try {
			DataLoader.getInstance().logoutCustom();
			SharedPreferenceHandler.removeAllSharedPreference(this);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void login() {
		// The button stays disabled while the request is pending, which blocks repeated
		// submissions; every path that does not reach MainActivity turns it back on.
		findViewById(R.id.login_btn).setEnabled(false);
		
		String loginName = ((EditText)findViewById(R.id.login_phone_num)).getText().toString();
		String loginPwd = ((EditText)findViewById(R.id.login_user_pwd)).getText().toString();
		// Input made only of spaces counts as empty, but the untrimmed text is what gets sent.
		if(loginName.trim().length() == 0 || loginPwd.trim().length() == 0) {
			findViewById(R.id.login_btn).setEnabled(true);
			Toast.makeText(this, getString(R.string.msg_no_finish_tips), Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("loginName", loginName);
		try {
			parameters.put("loginPassword", MD5.getStringMD5String(loginPwd));
		}catch(Exception e) {
			e.printStackTrace();
		}
		// The dialog opened here is closed in taskFinished, or cancelled through onCancelMethod.
		showDialogCustom(DIALOG_LOADING_CUSTOM);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerLogin, parameters, this);
	}
	
	@Override
	public void onCancelMethod() {
		super.onCancelMethod();
		// Dismissing the loading dialog also closes the pending login task.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerLogin);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.login_btn:
				login();
				break;
			case R.id.login_register_btn://注册
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("isInviteRegister", false);
				startActivity(intent);
				break;
			case R.id.login_register_code_btn://使用邀请码注册
				//点击跳转
				intent = new Intent(LoginActivity.this, RegisterSubmitActivity.class);
				intent.putExtra("isInviteRegister", true);
				startActivity(intent);
				break;
			case R.id.login_forget_pwd://忘记密码
				intent = new Intent(LoginActivity.this, UpdatePwdActivity.class);
				intent.putExtra("type", UpdatePwdActivity.FIND_PASSWORD);
				startActivity(intent);
				break;
			}
		}
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the release of the back key exits; the key press and all other keys go to the
		// default handling.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			finish();
			System.exit(0);//退出应用
		} else {
			return super.dispatchKeyEvent(event);
		}
		// Returned after exiting, to mark the back-key release as consumed.
		return true;
	}
	
	@Override
	public void taskFinished(TaskType taskType, Object results,boolean isHistory) {
		super.taskFinished(taskType, results, isHistory);
		removeDialogCustom();
		// A null result just re-enables the button and shows no message.
		if(results == null) {
			findViewById(R.id.login_btn).setEnabled(true);
			return;
		}
		if(results instanceof Error) {
			findViewById(R.id.login_btn).setEnabled(true);
			Error error = (Error)results;
			Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		switch(taskType) {
		case TaskOrMethod_CustomerLogin:
			// Only a JSONObject counts as a successful login; any other result type leaves the
			// user on this screen.
			if(results instanceof JSONObject) {
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			findViewById(R.id.login_btn).setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication)getApplication()).removeActivity(this);
		// Closes the login task so that no request is left running for this activity once it is
		// destroyed.
		DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerLogin);
	}
	
}
