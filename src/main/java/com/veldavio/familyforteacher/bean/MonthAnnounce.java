/*
 * Groups a month label with the announcements for that month, bound from JSON by Jackson with
 * unknown fields skipped; announceList stays null if the reply omits it.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One month of announcements.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MonthAnnounce {
    private String month;
    private List<Announce> announceList;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public List<Announce> getAnnounceList() {
        return announceList;
    }

    public void setAnnounceList(List<Announce> announceList) {
        this.announceList = announceList;
    }
}
