/*
 * Jackson bean for one record. Every field is a String, so the time and names are kept as the
 * server's text and are null when the key is missing.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A bad-behaviour record of the class.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BadRecord {
    private String eventTitle;
    private String eventAddr;
    private String eventTime;
    /**
     * The JSON key is "allegedPersonal", taken from the accessor names; renaming them breaks the
     * mapping.
     */
    private String allegedPersonal;
    private String detail;

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getEventAddr() {
        return eventAddr;
    }

    public void setEventAddr(String eventAddr) {
        this.eventAddr = eventAddr;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getAllegedPersonal() {
        return allegedPersonal;
    }

    public void setAllegedPersonal(String allegedPersonal) {
        this.allegedPersonal = allegedPersonal;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
