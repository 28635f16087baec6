package com.ralrerio.model;

/**
 * 统一处理 首页图标触发
 */
public enum EntryType {
	Type_Newfeed, // 动态	
	Type_Repair,  // 报修
	Type_Property,// 物业
	Type_NearService, // 附近服务
	Type_Lly,         // 邻里邀约
	Type_Help,        // 帮闲
	Type_Bulletin,    // 物业公告
	Type_PropertyGuide,// 物业指南
 	Type_Feedback,     // 投诉评价
	Type_MeterRead,   // 抄表提醒
	Type_Unknown;     // 未知
}
