/*
 * Holds the image value of one uploaded picture as returned in JSON; unknown fields are ignored.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One uploaded image in an upload reply.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UploadPicResponse {
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
