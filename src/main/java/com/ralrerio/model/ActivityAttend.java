package com.ralrerio.model;

/**
 * 活动参与状态
 * 
 * */
public enum ActivityAttend {
	Activity_Invalid,      // 无效
	Activity_Finished,     // 活动已结束
	Activity_UnFinish,     // 未结束
	Activity_Attended,     // 已参与
	Activity_UnAttend;     // 未参与
}
