/*
 * Jackson bean for one club summary. Numbers are ints, and the schedule is kept as the server's
 * strings.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A club the teacher runs.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Club {
    private int clubId;
    private String clubIcon;
    private String clubName;
    /**
     * A single String, unlike the weekdayList used when a club is created.
     */
    private String weekdays;
    /**
     * Kept as text; no parsing is done here.
     */
    private String beginTime;
    private String endTime;
    /**
     * The counts default to 0 when missing from the JSON.
     */
    private int imageCount;
    private int memberCount;
    private int newMember;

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

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getNewMember() {
        return newMember;
    }

    public void setNewMember(int newMember) {
        this.newMember = newMember;
    }
}
