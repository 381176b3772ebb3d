/*
 * Carries one club's listing data, bound from JSON by Jackson with unknown properties ignored, and
 * able to travel as a Serializable Intent extra.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * A club as listed to all. Serializable (Intent extra "organization").
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Organization implements Serializable {
    private int clubId;
    private String clubIcon;
    private String clubName;
    /**
     * grades is a single String alongside gradeList, and weekdays alongside weekdayList; the bean
     * does not derive one form from the other, so each holds only what the JSON supplied.
     */
    private String grades;
    private String weekdays;
    /**
     * beginTime and endTime are kept as raw strings; no parsing, format check or ordering check
     * happens here.
     */
    private String beginTime;
    private String endTime;
    private int memberCount;
    private String place;
    private String desc;
    /**
     * allowStatus reads as false when the JSON omits it.
     */
    private boolean allowStatus;
    /**
     * Because the class is Serializable, every element of contact must also be Serializable, or
     * writing the object into an Intent extra fails with NotSerializableException; a null or empty
     * list has no such requirement.
     */
    private List<Contact> contact;
    private List<String> gradeList;
    private List<String> weekdayList;

    public int getClubId() {
        return clubId;
    }

    public void setClubId(int clubId) {
        this.clubId = clubId;
    }

    public String getClubIcon() {
        return clubIcon;
    }

    public void setClubIcon(String clubIcon) {
        this.clubIcon = clubIcon;
    }

    public String getClubName() {
        return clubName;
    }

    public void setClubName(String clubName) {
        this.clubName = clubName;
    }

    public String getGrades() {
        return grades;
    }

    public void setGrades(String grades) {
        this.grades = grades;
    }

    public String getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isAllowStatus() {
        return allowStatus;
    }

    public void setAllowStatus(boolean allowStatus) {
        this.allowStatus = allowStatus;
    }

    public List<Contact> getContact() {
        return contact;
    }

    public void setContact(List<Contact> contact) {
        this.contact = contact;
    }

    public List<String> getGradeList() {
        return gradeList;
    }

    public void setGradeList(List<String> gradeList) {
        this.gradeList = gradeList;
    }

    public List<String> getWeekdayList() {
        return weekdayList;
    }

    public void setWeekdayList(List<String> weekdayList) {
        this.weekdayList = weekdayList;
    }
}
