/*
 * Two ways a user can search for and add a property.
 */
package com.ralrerio.model;

public enum PropertyAddType {
	AddType_City, // 从城市一步一步搜索添加
	AddType_PropertyList;  // 从物业姓名列表搜索添加
}
