/*
 * Hosts one FragmentHomepage in layout_content. Its title comes from the "title" extra, and the
 * "isUserNewsfeed" flag (false if absent) is set on the fragment before it is attached. The
 * activity registers with the application in onCreate and unregisters in onDestroy. Releasing the
 * back key finishes the activity directly.
 */
package com.ralrerio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 动态列表页面
 *
 */
public class UserNewsfeedActivity extends BaseActivity {
	
	private FragmentHomepage mFragment;
	public Fragment mCurrentFragment;
	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usernewsfeed);
		((LLSHApplication) getApplication()).addActivity(this);
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.navbar_top_titleview)).setText(getIntent().getStringExtra("title"));
		mFragmentManager = getSupportFragmentManager();
		mFragment = new FragmentHomepage();
		mFragment.setIsUserNewsfeed(getIntent().getBooleanExtra("isUserNewsfeed", false));
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.replace(R.id.layout_content, mFragment);
		// Back-key releases are consumed in dispatchKeyEvent and finish the activity, so that key
		// does not pop this entry first.
		mFragmentTransaction.addToBackStack(null);
		// Commits even if the activity's state has already been saved, instead of throwing.
		mFragmentTransaction.commitAllowingStateLoss();
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's ACTION_UP is intercepted; its ACTION_DOWN and all other keys go to
        // the default dispatch.
        boolean ret = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
    }
}
