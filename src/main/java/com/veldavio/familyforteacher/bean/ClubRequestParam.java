/*
 * Plain bean, not mapped from JSON here: each step fills its own fields and passes the object on.
 */
package com.veldavio.familyforteacher.bean;

import java.io.Serializable;
import java.util.List;

/**
 * What the three new-club steps gather; Serializable so it travels between them.
 */
public class ClubRequestParam implements Serializable {
    private String clubName;
    private String clubIcon;
    /**
     * Times are kept as strings; their format is whatever the step that fills them writes.
     */
    private String beginTime;
    private String endTime;
    private String place;
    /**
     * The lists assigned here must be serializable implementations such as ArrayList, or passing
     * the object fails with NotSerializableException.
     */
    private List<String> gradeList;
    private List<String> weekdayList;
    /**
     * Integer values, boxed because a List cannot hold int.
     */
    private List<Integer> contact;

    public String getClubName() {
        return clubName;
    }

    public void setClubName(String clubName) {
        this.clubName = clubName;
    }

    public String getClubIcon() {
        return clubIcon;
    }

    public void setClubIcon(String clubIcon) {
        this.clubIcon = clubIcon;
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

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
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

    public List<Integer> getContact() {
        return contact;
    }

    public void setContact(List<Integer> contact) {
        this.contact = contact;
    }
}
