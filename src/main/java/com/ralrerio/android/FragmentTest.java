/*
 * Adds nothing to FragmentBase: onCreate only calls the base implementation.
 */
package com.ralrerio.android;

import android.os.Bundle;

/**
 * 测试界面Fragment
 * 
 */
public class FragmentTest extends FragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
