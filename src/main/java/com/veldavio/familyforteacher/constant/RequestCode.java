/*
 * Integer codes used to match the results of started screens, such as phone rebinding, photo
 * upload or image cropping; all eleven values differ from each other.
 */
package com.veldavio.familyforteacher.constant;

public interface RequestCode {

    int REBIND_PHONE = 10000;
    int PHOTO_UPLOAD = 10001;
    int LOCAL_UPLOAD = 10002;
    int IMAGE_CUT = 10003;
    /**作业发布*/
    int HOMEWORK_FORRESULT = 100;
    /**公告发布*/
    int ANNOUNCE_FORRESULT = 200;
    //组织管理
    int CLASS_CONTACT_FORRESULT = 500;//同学录
    int SELECT_TEACHER_FORRESULT = 300;//选儿，或者老师
    int SEARCH_TEACHER_FORRESULT = 400;//搜索添加老师
    int DUTY_FORRESULT = 600;//班级值日

    /**随堂测答案*/
    int ANSWER_FOR_RESULT = 10005;
}
