/*
 * One student entry bound by Jackson with unknown fields ignored; its four fields are an int and
 * Strings, so the object can be written into an Intent extra as it stands.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A student of the class. Serializable (Intent extras). title is the client-side pinyin initial.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Participant implements Serializable {
    private int studentId;
    private String name;
    private String avatar;
    /**
     * title is never filled by this class itself, so it stays null until client code sets it.
     */
    private String title;

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
