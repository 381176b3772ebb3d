/*
 * Names the keys under which the app caches values such as the access token, login account, class
 * id, teacher profile, application counts and homework time data. Changing a key's text loses
 * values already saved under the old text. BaseActivity removes TEACHER_PROFILE from
 * PreferenceManager when the user exits after a login conflict.
 */
package com.veldavio.familyforteacher.constant;

/**   
 * @Description: 缓存key
 */  

public interface CacheKey {

	String ACCESS_TOKEN = "accessToken";//存储用户token的key
	String LOGIN_ACCOUNT = "loginAccount";//存储用户user的key
	String CLASSID = "classId";//存储班级的key
	String LAST_CHECK_VERSION_TIME = "last_check_version_time";//最后一次检查更新的时间
	String TEACHER_PROFILE = "teacherProfile";//存储老师个人信息的key
	String UNVERIFIEDNUM = "unverifiedNum";//存储申请班级人数的key
	String WAITORGMEMBER = "waitOrgMember";//存储组织申请人数的key
	String ANNOUNCELIST = "announceList";//通告列表
	String NOTIFITION_FLAG = "notifition_flag";//通知开关标志
	// 大家一起晒界面存储删除图片
	String UPLOADBEANLIST = "uploadBeanList";
	String HOMEWORK_ENDTIME = "homework_endtime";//存储作业时间互动上一次的时间
	String HOMEWORK_BEGINTIME = "homework_begintime";//存储作业时间互动最近一次的时间
	String HOMEWORK_TIMENAME = "homework_timename";//存储时间互动上一次名称
}
