/*
 * Holds the app-specific push message permission name as a constant string.
 */
package com.ralrerio.android;

/**
 * 权限声明
 */
public final class Manifest {

	public static final class permission {
        public static final String JPUSH_MESSAGE = "com.ralrerio.android.permission.JPUSH_MESSAGE";
    }
}
