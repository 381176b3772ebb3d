/*
 * Carries a school's profile as parsed by Jackson, with unknown fields skipped; it has no
 * behaviour beyond getters and setters.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * School information. imageList is ';'-joined URLs.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class School {
    private String school;
    /**
     * frontImage is a separate single value and is not taken from imageList.
     */
    private String frontImage;
    /**
     * imageList is one String, not a list; callers split it themselves, and in Java an empty
     * string split on ';' yields one empty element, not zero.
     */
    private String imageList;
    private String level;
    private String history;
    private String location;
    private String teachQuality;
    /**
     * excellentTeachers is null, not an empty list, when the reply omits it.
     */
    private List<SchoolTeacher> excellentTeachers;

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(String frontImage) {
        this.frontImage = frontImage;
    }

    public String getImageList() {
        return imageList;
    }

    public void setImageList(String imageList) {
        this.imageList = imageList;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTeachQuality() {
        return teachQuality;
    }

    public void setTeachQuality(String teachQuality) {
        this.teachQuality = teachQuality;
    }

    public List<SchoolTeacher> getExcellentTeachers() {
        return excellentTeachers;
    }

    public void setExcellentTeachers(List<SchoolTeacher> excellentTeachers) {
        this.excellentTeachers = excellentTeachers;
    }
}
