package com.ralrerio.model;

/**
 * 常量类
 * 
 * */
public class Configs {
	public static final String ServerUrl = "http://www.community.example/appservice/api/";
	public static final int TimeOut = 30;
	public static final int ExpandTime = 200;
	
	/*协议网址*/
	public static final String htmlUrl_PointUrl = "http://www.community.example/appservice/pmall/rule.html";         // 积分允许规则
	public static final String htmlUrl_Standard = "http://www.community.example/appservice/eula.html";              // 用户服务使用规范
	public static final String htmlUrl_Complain = "http://www.community.example/appservice/complain/complain.html"; // 投诉
	public static final String htmlUrl_SignUp_Agreement="http://www.community.example/appservice/agreement.html"; //用户条款
	

	public static final int REQUESTCODE_IMAGE = 10010; // 相册请求码
	public static final int REQUESTCODE_CAMERA = 10011; // 相机请求码
	public static final int REQUESTCODE_RepairAdd = 10012; // 报修新增
	public static final int REQUESTCODE_RegisterOpration = 10013; // 注册操作
	public static final int REQUESTCODE_PublicActivity = 10014; // 邻里邀约发起
	public static final int REQUESTCODE_PublicHelp = 10015; // 帮闲发起
	public static final int REQUESTCODE_CustomerAdd = 10016; // 用户添加物业
	public static final int REQUESTCODE_CustomerDelete = 10017; // 用户删除物业
	public static final int REQUESTCODE_VerifyRequest = 10018; // 认证请求
	
	
	public static final int DateFormatYMD = 100001;
	public static final int DateFormatYMDHM = 100002;
	public static final int DateFormatYMDHMS = 100003;
	
	public static final String UnicodeTag = "\\U000";
	public static final String unicodeTag = "\\u";
	public static final String Service_Phone = "400-555-0100";
	
	public static final int COLLAPSIBLE_DEFAULT_MAX_LINE_COUNT = 5;
	public static final int COLLAPSIBLE_STATE_NONE = 0;
	public static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
	public static final int COLLAPSIBLE_STATE_SPREAD=2; 
	
}
