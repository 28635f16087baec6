/*
 * Settings screen that routes five rows to password change, two web pages, an about page and
 * logout. All rows share one click listener that dispatches on view id. Logout runs as an
 * asynchronous DataLoader task with this activity as its callback. A confirm dialog starts the
 * task under a loading dialog, and taskFinished handles the outcome. onCancelMethod and onDestroy
 * both close the task, so its result is no longer awaited once the user cancels or the screen goes
 * away.
 */
package com.ralrerio.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerio.handler.SharedPreferenceHandler;
import com.ralrerio.model.DataLoader;
import com.ralrerio.model.TaskType;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ((LLSHApplication) getApplication()).addActivity(this);
        findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.setup));
        findViewById(R.id.setting_item1).setOnClickListener(onClickListener);
        findViewById(R.id.setting_item2).setOnClickListener(onClickListener);
        findViewById(R.id.setting_item3).setOnClickListener(onClickListener);
        findViewById(R.id.setting_item4).setOnClickListener(onClickListener);
        findViewById(R.id.setting_item5).setOnClickListener(onClickListener);

    }

    /**
     * One listener serves all rows; ids outside the five cases fall through with no action.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //修改密码
                case R.id.setting_item1:
                    Intent intent = new Intent(SettingActivity.this, UpdatePwdActivity.class);
                    // The type extra tells UpdatePwdActivity to run in password-change mode.
                    intent.putExtra("type", UpdatePwdActivity.UPDATE_PASSWORD);
                    startActivity(intent);
                    break;
                //问题反馈
                case R.id.setting_item2:
                    intent = new Intent(SettingActivity.this, WebViewActivity.class);
                    // The feedback and FAQ pages both open in WebViewActivity; they differ only in
                    // the URL fetched from DataLoader.
                    intent.putExtra("url", DataLoader.getInstance().getFeedbackUrl());
                    startActivity(intent);
                    break;
                //常见问题
                case R.id.setting_item3:
                    intent = new Intent(SettingActivity.this, WebViewActivity.class);
                    intent.putExtra("url", DataLoader.getInstance().getAskcsUrl());
                    startActivity(intent);
                    break;
                //关于我们
                case R.id.setting_item4:
                    startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
                    break;
                //退出登录
                case R.id.setting_item5:
                    // Logout needs confirmation, and the negative button does nothing, so the
                    // dialog simply closes.
                    showTipsDialog(null, getString(R.string.exit_tips), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The loading dialog is shown before the task starts and is dismissed
                            // in taskFinished whatever the result.
                            showDialogCustom(DIALOG_LOADING_CUSTOM);
                            DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_CustomerLogout, null, SettingActivity.this);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    break;
            }

        }
    };

    @Override
    public void onCancelMethod() {
        super.onCancelMethod();
        // Stops the pending logout task when the base class reports a cancel, so no later result
        // reaches this screen.
        DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerLogout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing again on destroy keeps a late logout result from calling back into a finished
        // activity.
        DataLoader.getInstance().closeTaskWithType(TaskType.TaskOrMethod_CustomerLogout);
    }

    @Override
    public void taskFinished(TaskType type, Object result, boolean isHistory) {
        super.taskFinished(type, result, isHistory);
        removeDialogCustom();
        // A null result only dismisses the dialog; an Error shows its message in a toast and stops
        // there.
        if (result != null) {
            if (result instanceof Error) {
                Error error = (Error) result;
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            } else {
                switch (type) {
                    //通知服务器注销
                    case TaskOrMethod_CustomerLogout:
                        // Any logout result other than a JSONObject is ignored, and the user stays
                        // on this screen.
                        if (result instanceof JSONObject) {
                            ((LLSHApplication) getApplication()).finishActivityList();
                            ((LLSHApplication) getApplicationContext()).isHomePreferencesFirst = false;
                            // Local logout and preference clearing are best effort: an exception
                            // is printed and the flow still continues to the login screen.
                            try {
                                DataLoader.getInstance().logoutCustom();
                                SharedPreferenceHandler.removeAllSharedPreference(this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //跳转登录页
                            startActivity(new Intent(this, LoginActivity.class));
                            //关闭所有页面
                            ((LLSHApplication) getApplication()).finishActivityList();
                            // After LoginActivity is launched, the tracked activities are finished
                            // a second time and this one finishes itself, leaving the login screen
                            // to be shown.
                            finish();
                        }
                        break;
                }
            }
        }
    }
}
