/*
 * Registration screen that collects the phone number, nickname, password, verification code and,
 * in invite mode, a full name and invite code, then checks them and submits them through
 * DataLoader. The send-code button starts a verification-code task, and the submit button runs
 * dealRegister and then register to start the register task. Both tasks report back to
 * taskFinished. A relation type picked in RegisterOprationsActivity comes back through
 * onActivityResult as display text, which dealRegister maps to a 1-based index. onCreate adds the
 * activity to the application's activity list, and onDestroy removes it and closes both task
 * types.
 */
package com.ralrerio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.model.Configs;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;
import com.util.MD5;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterSubmitActivity extends BaseActivity {

    /**
     * Starts as true; the tick toggles it, and dealRegister returns silently while it is false.
     */
    private boolean mIsAgree = true; //注册协议，是否同意
    /**
     * Holds the latest register response; it is only read inside taskFinished.
     */
    private JSONObject mRegisterData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((LLSHApplication) getApplication()).addActivity(this);
        setContentView(R.layout.activity_register_submit);
        // Must run after setContentView, since every findViewById call in initView depends on the
        // inflated layout.
        initView();
    }

    public void initView() {
        View topBar = findViewById(R.id.navbar_top);
        topBar.setVisibility(View.GONE);
        findViewById(R.id.right_btn).requestFocus(); //获取焦点
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title_register)).setText(getString(R.string.register));

        // Shows the first relation type by default; dealRegister later maps this text back to the
        // value 1.
        String[] relationTypeArr = getResources()
                .getStringArray(R.array.register_relation_types);
        ((TextView) findViewById(R.id.register_relation_type)).setText(relationTypeArr[0]);

        //如果不是邀请注册 隐藏界面与邀请码相关的控件
        boolean isInviteRegister = getIntent().getBooleanExtra("isInviteRegister", false);
        // The same isInviteRegister extra is read again in dealRegister to decide whether the name
        // and invite code are required.
        if (!isInviteRegister) {
            findViewById(R.id.line2).setVisibility(View.GONE);
            findViewById(R.id.invate_layout).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
        }

        // All five clickable views share one listener, which dispatches on the view id.
        findViewById(R.id.user_type_select).setOnClickListener(onClickListener);
        findViewById(R.id.send_check_num_btn).setOnClickListener(onClickListener);
        findViewById(R.id.register_agree_tick).setOnClickListener(onClickListener);
        findViewById(R.id.register_sign_up).setOnClickListener(onClickListener);
        findViewById(R.id.register_submit).setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.register_agree_tick:
                ImageView tickView = (ImageView) findViewById(R.id.register_agree_tick);
                // Flips the agreement flag; the submit button's background switches between a
                // black and a green drawable to show whether submitting is possible.
                if (mIsAgree) {
                    tickView.setBackgroundResource(R.drawable.help_option_no);
                    mIsAgree = false;
                    findViewById(R.id.register_submit).setBackgroundResource(
                            R.drawable.frame_black_press);
                } else {
                    tickView.setBackgroundResource(R.drawable.help_option_tick);
                    mIsAgree = true;
                    findViewById(R.id.register_submit).setBackgroundResource(
                            R.drawable.bg_green_selector);
                }
                break;
            case R.id.register_sign_up:
                Intent intent = new Intent(RegisterSubmitActivity.this,
                        WebViewActivity.class);
                intent.putExtra("url",
                        Configs.htmlUrl_SignUp_Agreement);
                startActivity(intent);
                break;
            case R.id.register_submit:
                dealRegister();
                break;
            case R.id.send_check_num_btn:
                EditText registerPhoneNum = (EditText) RegisterSubmitActivity.this
                        .findViewById(R.id.register_phone_num);
                String phoneNum = registerPhoneNum.getText().toString().trim();
                // Only a non-empty trimmed number triggers a request; an empty one shows a tip and
                // sends nothing.
                if (phoneNum.trim().equalsIgnoreCase("")) {
                    Toast.makeText(
                            RegisterSubmitActivity.this,
                            RegisterSubmitActivity.this
                                    .getString(R.string.register_phone_num_tips),
                            Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, Object> argus = new HashMap<String, Object>();
                    argus.put("cellphone", phoneNum);
                    // The code type marks this code as a registration code for the server.
                    argus.put("codeType", "code_reg");
                    // The loading dialog stays up until taskFinished removes it, whether the
                    // result is a success or an Error.
                    showDialogCustom(DIALOG_LOADING);
                    DataLoader.getInstance().startTaskForResult(
                            TaskType.TaskOrMethod_VerifyCodeGet, argus,
                            RegisterSubmitActivity.this);
                }
                break;
            case R.id.user_type_select:
                Intent oprationsIntent = new Intent(
                        RegisterSubmitActivity.this,
                        RegisterOprationsActivity.class);
                oprationsIntent.putExtra("oprationType", RegisterOprationsActivity.OPRATION_RELATION_TYPE);
                // The chosen relation type comes back in onActivityResult under the same request
                // code.
                startActivityForResult(oprationsIntent, Configs.REQUESTCODE_RegisterOpration);
                break;
            default:
                break;
            }
        }

    };

    /**
     * 点击‘注册’ 进行正式注册
     */
    private void dealRegister() {
        // Read here as well as in initView, so the checks below match the fields that are shown.
        boolean isInviteRegister = getIntent().getBooleanExtra("isInviteRegister", false);
        if (!mIsAgree) {
            return;
        }

        EditText registerMobile = (EditText) findViewById(R.id.register_phone_num);
        String mobile = registerMobile.getText().toString().trim();

        EditText registerName = (EditText) findViewById(R.id.register_name);
        String name = registerName.getText().toString().trim();
        EditText inviteCodeEdt = (EditText) findViewById(R.id.invite_code);
        String inviteCode = inviteCodeEdt.getText().toString().trim();

        EditText registerNickName = (EditText) findViewById(R.id.register_nick_name);
        String nickName = registerNickName.getText().toString().trim();

        EditText registerPlainPwd = (EditText) findViewById(R.id.register_pwd);
        String plainPwd = registerPlainPwd.getText().toString().trim();

        EditText plainPwdConfirm = (EditText) findViewById(R.id.register_pwd_confirm);
        String pwdConfirm = plainPwdConfirm.getText().toString().trim();

        EditText verifyCodeEdt = (EditText) findViewById(R.id.register_verify_code);
        String verifyCode = verifyCodeEdt.getText().toString().trim();

        String[] relationTypeArr = getResources().getStringArray(
                R.array.register_relation_types);
        TextView relationTypeTxt = (TextView) findViewById(R.id.register_relation_type);
        String relationType = relationTypeTxt.getText().toString();
        // Stays 0 when the displayed text matches no array entry; otherwise it is the position
        // plus one, so the second entry gives 2. The loop does not break, so with duplicate
        // entries the last match wins.
        int relationTypeValue = 0;
        for (int n = 0; n < relationTypeArr.length; n++) {
            if (relationTypeArr[n].equals(relationType)) {
                relationTypeValue = n + 1;
            }
        }

        // Checks run in this order: common required fields, then invite-only fields, then password
        // match, then length. The first failure shows its toast and stops.
        if (!mobile.equalsIgnoreCase("") && !nickName.equalsIgnoreCase("")
                && !plainPwd.equalsIgnoreCase("") && !pwdConfirm.equalsIgnoreCase("")
                && !verifyCode.equalsIgnoreCase("")) {
            if (isInviteRegister) {
                if (name.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.register_input_name),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (inviteCode.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.register_input_invite_code),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (!plainPwd.equals(pwdConfirm)) {
                Toast.makeText(this, getString(R.string.update_pwd_pwd_not_same),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Length is counted after trimming, so "abc12" (5 chars) is rejected and "abc123"
            // passes.
            if (plainPwd.length() < 6) {
                Toast.makeText(this, getString(R.string.register_pwd_tips),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // getStringExtra returns null when the launching intent did not supply propertyId, and
            // that null is passed on. pwdConfirm is sent as the password because it equals
            // plainPwd at this point.
            String propertyId = getIntent().getStringExtra("propertyId");
            //可以注册了，验证码由服务端校验
            register(mobile, nickName, name, propertyId, relationTypeValue + "",
                    pwdConfirm, verifyCode, inviteCode);
        } else {
            Toast.makeText(this, getString(R.string.msg_no_finish_tips),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 注册
     */
    public void register(String mobile, String nick, String name,
            String propertyId, String relation, String pwd, String verifyCode,
            String inviteCode) {
        // Builds the request map for the register task; the dialog is dismissed in taskFinished.
        showDialogCustom(DIALOG_LOADING);
        HashMap<String, Object> argus = new HashMap<String, Object>();
        argus.put("cellphone", mobile);
        argus.put("nickName", nick);
        argus.put("fullName", name);
        argus.put("propertyId", propertyId);
        argus.put("relationType", relation);
        argus.put("verifyCode", verifyCode);
        try {
            // Only an MD5 hash of the password is sent; if hashing throws, the map has no password
            // key, but the task is still started.
            argus.put("password", MD5.getStringMD5String(pwd)); //MD5加密
        } catch (Exception e) {
            e.printStackTrace();
        }
        // dealRegister always passes a trimmed string, so from that path the key is always set,
        // possibly to an empty string.
        if (null != inviteCode) {
            argus.put("inviteCode", inviteCode);
        }
        if (name != null) {
            argus.put("fullName", name);
        }
        // The response arrives in taskFinished under TaskOrMethod_CustomerRegister.
        DataLoader.getInstance().startTaskForResult(
                TaskType.TaskOrMethod_CustomerRegister, argus, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Only a RESULT_OK result carrying the relation-type operation updates the displayed text;
        // cancelled or other results leave it unchanged.
        case Configs.REQUESTCODE_RegisterOpration:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    int oprationType = data.getIntExtra("oprationType", -1);
                    if (oprationType == RegisterOprationsActivity.OPRATION_RELATION_TYPE) {
                        String relType = data.getStringExtra("relationType");
                        TextView relTypeTxt = (TextView) findViewById(R.id.register_relation_type);
                        relTypeTxt.setText(relType);
                    }
                }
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
        // Asks DataLoader to close tasks of both types this screen can start.
        DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerRegister);
        DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_VerifyCodeGet);
    }

    /**
     * 注册成功，回到主界面
     */
    private void setResult() {
        // Opens the main screen, finishes this activity, and then finishes every activity held in
        // the application's list.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        //退出所有的注册页面的activity
        ((LLSHApplication) getApplication()).finishActivityList();
    }

    @Override
    public void taskFinished(TaskType taskType, Object data, boolean isHistory) {
        // Handles both task types. The loading dialog is removed for either, and an Error result
        // is shown as a toast with its message.
        super.taskFinished(taskType, data, isHistory);
        removeDialogCustom();
        if (data != null) {
            if (data instanceof Error) {
                Toast.makeText(this, ((Error) data).getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                // Any non-Error result is cast to JSONObject. A successful verification-code
                // response falls to the default branch and only dismisses the dialog.
                JSONObject resultObj = (JSONObject) data;
                switch (taskType) {
                case TaskOrMethod_CustomerRegister:
                    mRegisterData = resultObj;
                    // Registration counts as successful only when errcode is present and equals 0.
                    // A missing or non-zero errcode leaves the user on this screen with nothing
                    // shown.
                    if (mRegisterData.has("errcode")) {
                        if (mRegisterData.optInt("errcode") == 0) { //注册成功
                            // An errmsg other than "0" is shown in a dialog that cannot be
                            // cancelled, so navigation happens only when confirm is pressed;
                            // otherwise setResult runs at once.
                            if (mRegisterData.has("errmsg") && !mRegisterData.optString("errmsg").equalsIgnoreCase("0")) {
                                new AlertDialog.Builder(this).setCancelable(false)
                                        .setMessage(mRegisterData.optString("errmsg"))
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                setResult();
                                            }
                                        })
                                        .show();
                            } else {
                                setResult();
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
