package com.ralrerio.model;

/**
 * 评论：帮闲或邻里邀约
 * 
 * */
public enum CommentType {
	Type_Help,  	// 帮闲
	Type_Lly;       // 邻里邀约
}
