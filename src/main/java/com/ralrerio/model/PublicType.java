package com.ralrerio.model;

/**
 * 发布类型类
 * 
 * */
public enum PublicType {
	Type_PlainText,  // 转发
	Type_Fresh,      // 生鲜
	Type_Market,     // 到市场
	Type_MarketEdit, // 小区市场编辑
	Type_Repairs,    // 报修
	Type_Feedback,   // 投诉
	Type_GetHelp;    // 帮闲
}
