/*
 * Plain holder for one roll-call record, with no JSON annotation and no Serializable marker.
 * present and absent are stored separately, and nothing here keeps them consistent or derives one
 * from the other. The date and weekday are kept as strings and are not parsed.
 */
package com.veldavio.familyforteacher.bean;

public class ClubNamed {
    private int callRecId; // 点名记录Id
    private String date; // 点名日期
    private String weekday; // 星期
    private int present; // 已经点到人数
    private boolean hasCall; // 是否已经点过名
    private int absent; // 未到人数

    public int getCallRecId() {
        return callRecId;
    }

    public void setCallRecId(int callRecId) {
        this.callRecId = callRecId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public boolean isHasCall() {
        return hasCall;
    }

    public void setHasCall(boolean hasCall) {
        this.hasCall = hasCall;
    }

    public int getAbsent() {
        return absent;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }
}
