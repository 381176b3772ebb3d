/*
 * Holds a club member's details as read from JSON by Jackson, with unknown properties ignored so
 * extra server fields do not break parsing. It is a plain getter and setter bean with no logic or
 * validation.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A club member's details.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MemberDetail {
    private String nickname;
    private String gradeName;
    private String className;
    /**
     * presentTimes and absentTimes are ints, so a missing JSON field leaves them at 0 rather than
     * null; nothing here checks that they are non-negative.
     */
    private int presentTimes;
    private int absentTimes;
    /**
     * phoneNumber is kept as a String, so no numeric conversion happens here.
     */
    private String phoneNumber;
    private String avatar;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getPresentTimes() {
        return presentTimes;
    }

    public void setPresentTimes(int presentTimes) {
        this.presentTimes = presentTimes;
    }

    public int getAbsentTimes() {
        return absentTimes;
    }

    public void setAbsentTimes(int absentTimes) {
        this.absentTimes = absentTimes;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
