/*
 * Base screen for a two-tab list page: onCreate inflates a fixed layout, asks the subclass for tab
 * names, then init wires a TabBarView and two pull-to-refresh lists. Selecting a tab records its
 * index, calls OnTabSelected, then shows one list and hides the other. Each list forwards refresh,
 * load-more and item clicks to its own Left or Right hook method, and gets its adapter from
 * getLeftListAdapter or getRightListAdapter. mTabNames must be filled before init runs, because
 * the tab adapter reads it.
 */
package com.ralrerio.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrerio.layout.PullToRefreshListView;
import com.util.TabBarView;

/**
 * 带有多页面的滚动列表界面，用framelayout标签承载具体view的添加
 * 刷新模式：下拉刷新
 * 加载模式：可加载更多
 * 分为两个标签页（即 1/2页内容需要分别进行加载）
 */

public abstract class TabBarActivity extends BaseActivity implements GetListViewAdapter {
  protected TabBarView mTabBarView;
  protected String[] mTabNames;
  protected FrameLayout mBootomLayout;
  /**
   * Index of the last selected tab, written before OnTabSelected runs so an override can read it.
   */
  protected int mCurrentTab;

  /**
   * Empty hook called on each tab change before the lists are switched; subclasses override it to
   * react to a new tab.
   */
  public void OnTabSelected(int index) {}


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_neighborhood_appointment);
    // The adapter below uses mTabNames for both its count and the tab labels, so a null array here
    // would throw once the tab bar asks for them.
    mTabNames = getTabBarNames(mTabNames);
    init();
  }
  private void init() {
    findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
    findViewById(R.id.main_tabbar).setVisibility(View.VISIBLE);
    findViewById(R.id.add).setVisibility(View.VISIBLE);
    mTabBarView = (TabBarView) findViewById(R.id.main_tabbar);
    mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {
      @Override
      public View getSeletedView(int position) {
        TextView textView = new TextView(TabBarActivity.this);
        // For positions 0 and 1 this color is replaced by the drawable set in the switch; only
        // other positions keep it.
        textView.setBackgroundColor(Color.rgb(0x03, 0x67, 0x7e));
        switch (position) {
        case 0:
          textView.setBackgroundResource(R.drawable.itemcheck_left_bg);
          break;
        case 1:
          textView.setBackgroundResource(R.drawable.itemcheck_right_bg);
          break;
        default:
          break;
        }
        textView.setTextColor(Color.rgb(0xff, 0xff, 0xfd));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(15);
        // position indexes the array directly; getCount returns mTabNames.length, so positions
        // stay in range.
        textView.setText(mTabNames[position]);
        return textView;
      }

      @Override
      public View getNOSeletedView(int position) {
        TextView textView = new TextView(TabBarActivity.this);
        textView.setBackgroundColor(Color.rgb(0x00, 0xc0, 0xcb));
        // This transparent value overrides the rgb color set just above, leaving unselected tabs
        // with no background.
        textView.setBackgroundColor(0x00000000);
        textView.setTextColor(Color.rgb(0xff, 0xff, 0xfd));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(15);
        textView.setText(mTabNames[position]);
        return textView;
      }
      @Override
      public int getCount() {
        return mTabNames.length;
      }
    });
    mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListeners() {
      @Override
      public void onItemSelected(int selected) {
        // Only indices 0 and 1 switch lists; any other index is still stored and passed to the
        // hook.
        mCurrentTab = selected;
        OnTabSelected(selected);
        switch (selected) {
        case 0:
          // Both list fields are assigned further down in init, so a selection delivered before
          // init finishes would find them null.
          mLeftListView.setVisibility(View.VISIBLE);
          mRightListView.setVisibility(View.GONE);
          break;
        case 1:
          mRightListView.setVisibility(View.VISIBLE);
          mLeftListView.setVisibility(View.GONE);
          break;
        default:
          break;
        }
      }
    });
    mLeftListView = (PullToRefreshListView) findViewById(R.id.appoint_all_listview);
    mLeftListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
      @Override
      public void onRefresh() {
        LeftListViewRefresh();
      }
    });
    // The current field, null on first creation, is passed in, and the subclass returns the
    // adapter the list will use.
    mLeftAdapter = getLeftListAdapter(mLeftAdapter);
    mLeftListView.setAdapter(mLeftAdapter);
    // Enabling load-more is what lets the list call onRemore, which forwards to
    // LeftListViewRemore.
    mLeftListView.setRemoreable(true);// 设置加载模式为可加载更多的列表
    mLeftListView.setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {
      @Override
      public void onRemore() {
        LeftListViewRemore();
      }
    });
    mLeftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LeftListViewItemClick(parent, view, position, id);
      }
    });
    mRightListView = (PullToRefreshListView) findViewById(R.id.appoint_my_listview);
    mRightListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
      @Override
      public void onRefresh() {
        RightListViewRefresh();
      }
    });
    mRightAdapter = getRightListAdapter(mRightAdapter);
    mRightListView.setAdapter(mRightAdapter);
    mRightListView.setRemoreable(true);// 设置加载模式为可加载更多的列表
    mRightListView.setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {
      @Override
      public void onRemore() {
        RightListViewRemore();
      }
    });
    mRightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RightListViewItemClick(parent, view, position, id);
      }
    });
    // Empty bottom container that subclasses can fill with their own views.
    mBootomLayout = (FrameLayout) findViewById(R.id.bootom_layout);
  }

  //======================================左边头部选择列表菜单==========================================
  protected PullToRefreshListView mLeftListView;
  protected BaseAdapter mLeftAdapter;
  //======================================右边头部选择列表菜单==========================================
  protected PullToRefreshListView mRightListView;
  protected BaseAdapter mRightAdapter;

}
