/*
 * Jackson bean for one week on a duty rota, with its date range and the student on duty.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One week's duty. Serializable (result extra "duty"). studentId 0 means nobody is on duty.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Duty implements Serializable {
    private int week;
    /**
     * Dates are kept as the server's text.
     */
    private String beginDate;
    private String endDate;
    /**
     * Primitive, so a missing key also gives 0, which reads as nobody on duty.
     */
    private int studentId;
    /**
     * Name and avatar belong to the student in studentId and may be null when nobody is on duty.
     */
    private String name;
    private String avatar;

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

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
}
