/*
 * Jackson bean for one contact teacher: id, name and phone number.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A club's contact teacher. Serializable because Organization holds it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Contact implements Serializable {
    private int teacherId;
    /**
     * Display name as text; the numeric id is teacherId.
     */
    private String teacher;
    /**
     * Kept as a String so leading zeros and symbols survive.
     */
    private String phoneNumber;

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
