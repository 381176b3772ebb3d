package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * One semester of a growth album. Serializable: a list of them is the "picture" extra.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Picture implements Serializable {
    private String semester;
    private List<Album> photoList;

    public String getSemester() {
        return semester;
    }

    public void setSemester(String semester) {
        this.semester = semester;
    }

    public List<Album> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<Album> photoList) {
        this.photoList = photoList;
    }
}
