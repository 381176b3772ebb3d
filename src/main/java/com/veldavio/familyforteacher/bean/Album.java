package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A growth-album photo. Serializable: Picture holds it, and GrowAlbumActivity passes a list of them as "imagePaths".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Album implements Serializable {
    private String photo;
    private String uploadDate;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }
}
