/*
 * Jackson bean for one club member, passed whole between screens.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A club member. Serializable (Intent extra "member"); also a LiteOrm table, searched on nickname. title is the client-side pinyin initial.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ClubMember implements Serializable {
    private int memberId;
    private String nickname;
    private String avatar;
    private String gradeName;
    private String className;
    /**
     * Jackson fills it only if the JSON has a "title" key; otherwise it stays null until it is
     * set.
     */
    private String title;

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
