/*
 * Holds one phone-book entry for a parent as parsed by Jackson, with unknown properties skipped.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A parent in the class phone book. Also a LiteOrm table, searched on nickname. title is the client-side pinyin initial.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ParentContact {
    /**
     * studentId reads as 0 when missing from the JSON.
     */
    private int studentId;
    private String nickname;
    private String avatar;
    private String hxChat;
    private String phoneNumber;
    /**
     * Nothing in this class fills title; it stays null until client code sets it, though Jackson
     * would also set it if the JSON carried a title key.
     */
    private String title;

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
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

    public String getHxChat() {
        return hxChat;
    }

    public void setHxChat(String hxChat) {
        this.hxChat = hxChat;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
