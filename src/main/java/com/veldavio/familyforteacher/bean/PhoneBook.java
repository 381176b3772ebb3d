/*
 * Holds a class contact-book summary nested in Clazz, and is Serializable so that a serialized
 * Clazz can carry it. Jackson skips unknown properties, and both counts default to 0 when absent.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PhoneBook implements Serializable {
    private String groupId; // 班级通讯录群ID
    private int unverifiedNum; //未审核家长个数
    private int studentNum; //该班级的学生数量

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getUnverifiedNum() {
        return unverifiedNum;
    }

    public void setUnverifiedNum(int unverifiedNum) {
        this.unverifiedNum = unverifiedNum;
    }

    public int getStudentNum() {
        return studentNum;
    }

    public void setStudentNum(int studentNum) {
        this.studentNum = studentNum;
    }
}
