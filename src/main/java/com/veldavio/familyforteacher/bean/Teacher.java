/*
 * Holds the signed-in teacher's account, token, school and classes, bound by Jackson with unknown
 * properties skipped so JSON carrying extra keys still parses. It is a plain bean; nothing here
 * keeps its fields consistent with each other.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The signed-in teacher's profile, kept in prefs as JSON ("teacherProfile"). account is the chat user name, contact the phone number.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Teacher {
    private int accountId;
    private String account;
    /**
     * accessToken is an ordinary field, so serializing this bean to JSON writes the token along
     * with the rest of the profile.
     */
    private String accessToken;
    private String nickname;
    private String avatar;
    private String contact;
    /**
     * role here is one value for the account, while each TeacherClazz in classList carries its own
     * role; nothing here reconciles the two.
     */
    private String role;
    /**
     * schoolId and accountId are ints and read as 0 when absent.
     */
    private int schoolId;
    private String school;
    /**
     * classList is null, not empty, when the JSON has no classList key.
     */
    private List<TeacherClazz> classList;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public List<TeacherClazz> getClassList() {
        return classList;
    }

    public void setClassList(List<TeacherClazz> classList) {
        this.classList = classList;
    }
}
