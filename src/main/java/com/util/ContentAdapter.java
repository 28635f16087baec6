/*
 * A list adapter base whose getItem always returns null and whose item id is the row position.
 */
package com.util;

import android.widget.BaseAdapter;

/**
 * 列表适配器基类，子类只需实现 getCount 和 getView
 */
public abstract class ContentAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
