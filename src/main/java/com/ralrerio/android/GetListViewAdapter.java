package com.ralrerio.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * 代表侧重左边或者右边的两个选项布局接口
 */
public interface GetListViewAdapter
{
	/**
	 * 加载左边默认的的listview
	 *
	 * @param defaultAdapter
	 * @return
	 */
	public BaseAdapter getLeftListAdapter(BaseAdapter defaultAdapter);

	/**
	 * 加载右边的listview
	 *
	 * @param defaultAdapter
	 * @return
	 */
	public BaseAdapter getRightListAdapter(BaseAdapter defaultAdapter);

	/**
	 * 关于左边listview的刷新数据方法
	 */
	public void LeftListViewRefresh();

	/**
	 * 关于右边的listview的刷新的方法
	 */
	public void RightListViewRefresh();

	/**
	 * 关于左边listview的加载数据的方法
	 */
	public void LeftListViewRemore();

	/**
	 * 关于右边的listview的加载数据的方法
	 */
	public void RightListViewRemore();

	/**
	 * 获取两个标签的名字
	 *
	 * <p>[0] 左边标签名字
	 * [1] 右边标签</p>
	 *
	 * @param names
	 */
	public String[] getTabBarNames(String[] names);

	/**
	 * 左边被点击的事件
	 *
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	public void LeftListViewItemClick(AdapterView<?> parent, View view, int position,
			long id);

	/**
	 * 右边被点击的事件
	 *
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	public void RightListViewItemClick(AdapterView<?> parent, View view, int position,
			long id);



}
