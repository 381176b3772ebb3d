/*
 * Lists the server endpoints the teacher client calls, each built by appending a path to DOMAIN.
 * Many entries are templates whose %s markers are positional, so callers must pass arguments in
 * the order the query parameters appear. Paged lists take pageNo and pageSize, usually last; in
 * SEARCH_QUESTION the keyword follows them, and QUERY_BAD_RECORD needs five arguments.
 * SHARE_QUESTION is the only URL other than DOMAIN that is not built on DOMAIN, so changing DOMAIN
 * does not move it.
 */
package com.veldavio.familyforteacher.constant;

/**   
 * @Description: 访问的接口
 */  

public interface RequestUrl {
    /**
     * 域名
     */
    String DOMAIN = "https://api.server.example:21410";
    /**
     * 老师登录
     */
    String POST_LOGIN = DOMAIN + "/v1/teacher/login";
    /**
     * 发送验证码
     */
    String SEND_VALIDATE_CODE = DOMAIN + "/v1/teacher/validatecode?phoneNumber=%s";
    /*重置密码*/
    String REST_USER__PWD = DOMAIN + "/v1/teacher/resetpwd";
    /*修改密码*/
    String MODIFY_PWD = DOMAIN + "/v1/teacher/changepwd";

    /**
     * 檢測更新
     */
    String CHECK_UPDATE = DOMAIN + "/v1/common/versions/update";

    /**
     * 查询老师信息
     */
    String QUERY_TEACHER = DOMAIN + "/v1/teacher/profile";
    /**
     * Class list for the logged-in teacher. It has no placeholders, so it can be used without
     * formatting. All values here are compile-time constants in an interface, so classes that use
     * them inline the text and must be recompiled when DOMAIN or a path changes.
     */
    String QUERY_CLASS_LIST = DOMAIN + "/v1/teach/index";
    /*修改老师头像*/
    String PUT_TEACHER_AVAYAR = DOMAIN + "/v1/teacher/avatar";

    /**
     * Takes one placeholder, the student id; with 42 the URL ends in
     * /v1/teach/student/profile?studentId=42.
     */
    String QUERY_STUDENT_INFO = DOMAIN + "/v1/teach/student/profile?studentId=%s";
    /**
     * Takes two placeholders in the order class id, then student id. Passing 7 and 42 gives
     * /v1/teach/student/delete?classId=7&studentId=42, and swapping the arguments swaps the values
     * sent for the two parameters.
     */
    String DELETE_STUDENT_INFO = DOMAIN + "/v1/teach/student/delete?classId=%s&studentId=%s";

    /**
     * Shared upload endpoint under /v1/common rather than /v1/teach, with no placeholders. Paths
     * under /v2, such as day off, today's homework, alias and the course time list, sit beside the
     * /v1 ones and share the same DOMAIN.
     */
    String UPLOAD_PICTURE = DOMAIN + "/v1/common/upload";

    /**
     * 编辑作业
     */
    String POST_HOMEWORK = DOMAIN + "/v1/teach/homework/edit";

    /**
     * 查询当日假期
     */
    String QUERY_DAY_OFF = DOMAIN + "/v2/teach/homework/dayoff?course=%s&classId=%s";

    /**
     * 今日作业列表
     */
    String QUERY_TODAY_HOMEWORK = DOMAIN + "/v2/teach/homework/today?schoolId=%s&gradeId=%s&classId=%s";

    /**
     * 删除作业
     */
    String DELETE_HOMEWORK = DOMAIN + "/v1/teach/homework/delete?homeworkId=%s";
    /**
     * 查询班圈列表（查询班级动态）
     * 参数：班级id
     */
    String QUERY_CLASS_CIRCLE = DOMAIN + "/v1/teach/class/index?classId=%s";
    /**
     * 查询班级周计划
     * 参数：班级id
     */
    String QUERY_CLASS_WEEK_TASK_DETAIL = DOMAIN + "/v1/teach/week/finish?classId=%s";
    /**
     * 赞
     */
    String POST_CLASS_FAVOR = DOMAIN + "/v1/teach/week/favor";
    /**
     * 评论
     */
    String POST_CLASS_COMMENT = DOMAIN + "/v1/teach/week/comment";

    /**
     * 今日任务详情
     */
    String QUERY_TODAY_TASK_DETAIL = DOMAIN + "/v1/teach/today/task?classId=%s&today=%s";
    /**
     * 编辑公告
     */
    String POST_ANNOUNCE = DOMAIN + "/v1/teach/announcement/edit";

    /**
     * 查询公告
     */
    String QUERY_ANNOUNCE = DOMAIN + "/v1/teach/announcement?type=%s&schoolId=%s&gradeId=%s&classId=%s";

    /**
     * 查询学校公告
     */
    String QUERY_SCHOOL_ANNOUNCE = DOMAIN + "/v1/teach/announcement?type=%s&schoolId=%s&gradeId=%s&classId=%s";


    /**
     * 编辑不良记录
     */
    String POST_BAD_RECORD = DOMAIN + "/v1/teach/event/edit";

    /**
     * 查询不良记录
     */
    String QUERY_BAD_RECORD = DOMAIN + "/v1/teach/event/list?schoolId=%s&gradeId=%s&classId=%s&pageNo=%s&pageSize=%s";

    /**
     * 同学录
     */
    String QUERY_CONTACTS = DOMAIN + "/v1/class/phonebook?schoolId=%s&gradeId=%s&classId=%s";

    /**
     * Takes the same three placeholders as QUERY_CONTACTS, in the same school, grade, class order,
     * but calls the class students path instead of the phonebook.
     */
    String QUERY_PARTICIPANT_LIST = DOMAIN + "/v1/class/students?schoolId=%s&gradeId=%s&classId=%s";

    /**
     * 提交反馈意见
     */
    String POST_FEEDBACK = DOMAIN + "/v1/teach/feedback";

    /*友盟推送*/
    String POST_UMENG_PUSH = DOMAIN + "/v1/teach/pushpost";

    /**
     * 组织列表
     */
    String QUERY_ORG_LIST = DOMAIN + "/v1/teach/club/list?schoolId=%s&pageNo=%s&pageSize=%s";
    /*添加组织*/
    String POST_CLUB = DOMAIN + "/v1/teach/club/edit";
    //上传俱乐部相册信息
    String POST_CLUB_ALBUM_INFO = DOMAIN + "/v1/teach/club/moment/add";
    //删除指定id的俱乐部的俱乐部相册
    String DELETE_CLUB_ALBUM = DOMAIN + "/v1/teach/club/moment/delete?pictureId=%s";
    /*校验组织申请*/
    String POST_CHECK_ORG_MEMBER = DOMAIN + "/v1/teach/club/member/verify";
    /*校验家长的申请*/
    String POST_PARENT_CHECK = DOMAIN + "/v1/teach/kinship/verify";
    //组织的详情
    String QUERY_ORG_DETAIL = DOMAIN + "/v1/teach/club/detail?clubId=%s&teacherId=%s";
    //俱乐部相册
    String QUERY_CLUB_ALBUM = DOMAIN + "/v1/teach/club/moment?clubId=%s";
    //查询组织申请者
    String QUERY_CLUB_MEMBER_LIST = DOMAIN + "/v1/teach/club/member?clubId=%s&checkStatus=%s";
    //查询青团成员或管家婆截止最后一次点名的成员
    String QUERY_CLUB_NAMED_LIST = DOMAIN + "/v1/teach/club/rollcall?clubId=%s";
    /*查询成员的排班*/
    String QUERY_CLUB_TIME = DOMAIN + "/v1/teach/club/act/date?clubId=%s";
    /*查询到场人员*/
    String QUERY_REARCH_MEMBER_LIST = DOMAIN + "/v1/teach/club/present?clubId=%s&callRecId=%s";
    /*查询未到场人员*/
    String QUERY_NOREARCH_MEMBER_LIST = DOMAIN + "/v1/teach/club/absent?clubId=%s&callRecId=%s";
    /*查询未点名人员*/
    String QUERY_UNNAMED_MEMBER_LIST = DOMAIN + "/v1/teach/club/uncall?clubId=%s&callRecId=%s";
    /*确认点名结果*/
    String POST_NAMED = DOMAIN + "/v1/teach/club/checkin";
    /*查询俱乐部成见列表*/
    String QUERY_CLUB_LIST = DOMAIN + "/v1/teach/club/index";
    /*冻结指定的俱乐部*/
    String PUT_BLOCK_CLUB = DOMAIN + "/v1/teach/club/freeze";
    /*删除指定Id的俱乐部成员*/
    String DELETE_MEMBER = DOMAIN + "/v1/teach/club/member/delete?clubId=%s&memberId=%s";
    //查询成员详情
    String QUERY_MEMBER_DETAIL = DOMAIN + "/v1/teach/club/member/info?clubId=%s&memberId=%s";
    /*查询老师所有已认证的组织*/
    String QUERY_CLUB_TEACHER = DOMAIN + "/v1/teacher/list?schoolId=%s";

    /**
     * 搜索问题
     */
    String SEARCH_QUESTION = DOMAIN + "/v1/teach/qa/list?pageNo=%s&pageSize=%s&keyword=%s";
    /**
     * 其他问题
     */
    String QUERY_OTHER_QUESTION = DOMAIN + "/v1/teach/qa/list?pageNo=%s&pageSize=%s";
    /**
     * 编辑问题分享状态
     */
    String POST_SHARE = DOMAIN + "/v1/app/share/status";

    /**
     * 问题分享页面
     */
    String SHARE_QUESTION = "http://web.example/family/share/qa_share.html?questionId=%s";

    /**
     * 点赞
     */
    String POST_LIKE = DOMAIN + "/v1/teach/qa/approve";

    /**
     * 收藏
     */
    String POST_COLLECT = DOMAIN + "/v1/teach/qa/favor";

    /**
     * 我的收藏
     */
    String QUERY_MY_COLLECT = DOMAIN + "/v1/teach/qa/favor/mine?pageNo=%s&pageSize=%s";

    /**
     * 评论
     */
    String POST_COMMENT = DOMAIN + "/v1/teach/qa/discuss";

    /**
     * 评论列表
     */
    String QUERY_COMMENT = DOMAIN + "/v1/teach/qa/comments?questionId=%s&pageNo=%s&pageSize=%s";

    /**
     * 学校
     */
    String QUERY_MY_SCHOOL = DOMAIN + "/v1/school/info?schoolId=%s";

    /**
     * 查询红花榜单
     */
    String QUERY_RED_FLOWER_LIST = DOMAIN + "/v1/teach/score/rank?classId=%s";

    /**
     * 校验老师与家长是否绑定
     */
    String QUERY_PARENT_CHECK = DOMAIN + "/v1/teach/kinship/unverified?schoolId=%s&gradeId=%s&classId=%s";

    /**
     * 值周
     */
    String POST_DUTY = DOMAIN + "/v1/teach/duty/student";

    /**
     * 查询值周信息
     */
    String QUERY_DUTY = DOMAIN + "/v1/teach/duty/history?schoolId=%s&gradeId=%s&classId=%s";

    /**
     * 编辑课程别名
     */
    String POST_HOMEWORK_TIME = DOMAIN + "/v2/teach/homework/alias";

    /**
     * 查询课程时间列表
     */
    String QUERY_HOMEWORK_LIST = DOMAIN + "/v2/teach/homework/list?schoolId=%s&gradeId=%s&classId=%s&pageNo=%s&pageSize=%s";
}
