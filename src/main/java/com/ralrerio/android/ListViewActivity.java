/*
 * Base screen for a pull-to-refresh list: onCreate sets the shared pulltolistview layout, then
 * init forwards the list's refresh, load-more and item-click callbacks to abstract hooks that each
 * subclass implements.
 */
package com.ralrerio.android;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralrerio.layout.PullToRefreshListView;
import com.util.ContentAdapter;

public abstract class ListViewActivity extends BaseActivity {
	PullToRefreshListView mListView;
	ContentAdapter mListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulltolistview);
		// init runs inside onCreate, so this layout's views are ready once a subclass's
		// super.onCreate returns.
		init();
	}

	public void init() {
		setTitle((TextView) findViewById(R.id.title));
		// 设置左边的返回按钮可用
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		mListView = (PullToRefreshListView) findViewById(R.id.puulto_listview);
		mListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						OnRefreshListener();
					}
				});
		// getAdapter must assign mListAdapter here, before the next line hands it to the list.
		getAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				OnItemClickListener(parent, view, position, id);
			}
		});
		// Load-more starts enabled; IntegralActivity turns it off once a response shows there are
		// no further pages.
		mListView.setRemoreable(true);
		mListView
				.setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {
					@Override
					public void onRemore() {
						OnRemoreListener();
					}
				});
	}

	/** 设置标题显示信息 */
	public abstract void setTitle(TextView titleView);

	public abstract void getAdapter();

	public abstract void OnItemClickListener(AdapterView<?> parent, View view,
			int position, long id);

	public abstract void OnRefreshListener();

	public abstract void OnRemoreListener();
}
