/*
 * Shows a two-tab screen whose tab bar swaps a detail fragment and a progress fragment in one
 * content container. onCreate fills mFragment before calling initTabBar, because the tab listener
 * that initTabBar installs indexes that array. The tab labels come from one of two string arrays,
 * picked by the "isFeedBack" extra, and the starting tab comes from the "tab" extra. The activity
 * registers itself with LLSHApplication on create and removes itself on destroy.
 */
package com.ralrerio.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.util.TabBarView;

import java.util.ArrayList;

/**
 * 维修tab页面
 */
public class RepairDetailActivity extends BaseActivity {
    private TabBarView mTabBarView;
    private String[] mTabNames;
    private FragmentManager mFragmentManager;
    private Fragment[] mFragment;
    private FragmentTransaction mFragmentTransaction;
    /**
     * Tab indexes whose replace transaction has already been pushed on the back stack; the list
     * only grows, so each index is pushed at most once per activity instance.
     */
    private ArrayList<Integer> mIdList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((LLSHApplication) getApplication()).addActivity(this);
        setContentView(R.layout.activity_repair_detail);
        mFragmentManager = getSupportFragmentManager();
        // Two slots, with index 0 holding the detail fragment and 1 the progress fragment, so tab
        // indexes passed to the listener must stay within 0..1.
        mFragment = new Fragment[2];
        mFragment[0] = new FragmentRepairDetail();
        mFragment[1] = new FragmentRepairProgress();
        initTabBar();
    }

    //返回
    @Override
    public void onBtnBackClick(View v){
        finish();
    }

    public void initTabBar() {
        // 设置标题不可见，返回按钮和tabbar栏可见
        findViewById(R.id.title).setVisibility(View.GONE);
        findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
        findViewById(R.id.main_tabbar).setVisibility(View.VISIBLE);
        // 设置显示标签的文字

        if (getIntent().getBooleanExtra("isFeedBack", false)) {
            mTabNames = getResources().getStringArray(R.array.feedback_tab_name);
        } else {
            mTabNames = getResources().getStringArray(R.array.repair_tab_name);
        }

        // 根据标签的名称建立对应的View
        mTabBarView = (TabBarView) findViewById(R.id.main_tabbar);
        mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {
            // 返回文字被选中时标签的View
            @Override
            public View getSeletedView(int item) {
                TextView textView = new TextView(RepairDetailActivity.this);

                // Index 0 gets the left-edge drawable and 1 the right-edge one; any other index
                // keeps no background.
                switch (item) {
                    case 0:
                        textView.setBackgroundResource(R.drawable.itemcheck_left_bg);
                        break;
                    case 1:
                        textView.setBackgroundResource(R.drawable.itemcheck_right_bg);
                        break;
                    default:
                        break;
                }
                textView.setTextColor(Color.rgb(255, 255, 253));

                // 设置View的数值
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(15);
                textView.setText(mTabNames[item]);

                return textView;
            }

            // 返回文字未被选中时标签的View
            @Override
            public View getNOSeletedView(int item) {
                TextView textView = new TextView(RepairDetailActivity.this);

                textView.setBackgroundColor(Color.rgb(0, 192, 203));
                // Color 0 is fully transparent, so unselected tabs end up with no visible
                // background despite the color set on the line above.
                textView.setBackgroundColor(0);
                textView.setTextColor(Color.rgb(255, 255, 253));

                // 设置View的数值
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(15);
                textView.setText(mTabNames[item]);

                return textView;
            }

            // 返回文字标签的总个数
            @Override
            public int getCount() {
                // The tab count follows the string array length rather than mFragment, so the
                // chosen array must hold at most two names.
                return mTabNames.length;
            }


        });

        // 切换至被选中的Fragment
        mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListeners() {

            @Override
            public void onItemSelected(int item) {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.layout_content, mFragment[item]);
                // Example: selecting 0, then 1, then 0 again pushes two back-stack entries, and
                // the third selection replaces the fragment without pushing.
                if (!mIdList.contains(item)) {
                    mIdList.add(item);
                    mFragmentTransaction.addToBackStack(null);
                }
                // commitAllowingStateLoss does not throw if the activity state was already saved,
                // though such a change may then be lost on restore.
                mFragmentTransaction.commitAllowingStateLoss();
            }

        });
        // Opens the tab named by the "tab" extra, defaulting to 0.
        if (getIntent() != null)
            mTabBarView.selectItem(getIntent().getIntExtra("tab", 0));
        else
            mTabBarView.selectItem(0);
    }


    // 返回键抬起时关闭页面
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean status = true;
        // Only the release of Back finishes the screen; the press and every other key go to the
        // default dispatch. The release is consumed and the fragment back stack is not unwound, so
        // the whole screen closes at once.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {

            finish();

        } else {
            status = super.dispatchKeyEvent(event);
        }
        return status;
    }

    /**
     * Unregisters from the application's activity list after the base teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LLSHApplication) getApplication()).removeActivity(this);
    }
}
