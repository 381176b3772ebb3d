package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A club album photo. Serializable: a list of them is the "pictureUrls" extra.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ClubPicture implements Serializable {
    private int pictureId;
    private String pictureUrl;

    public int getPictureId() {
        return pictureId;
    }

    public void setPictureId(int pictureId) {
        this.pictureId = pictureId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
