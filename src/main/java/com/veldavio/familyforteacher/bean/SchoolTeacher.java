/*
 * Holds one featured teacher's avatar, name, position and introduction text as plain strings bound
 * from JSON, with unknown fields ignored.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An excellent teacher of the school.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SchoolTeacher {
    private String avatar;
    private String teacher;
    private String position;
    /**
     * introduce is free text; no length limit or trimming happens here.
     */
    private String introduce;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }
}
