/*
 * Holds a student's profile, parsed by Jackson with unknown fields skipped, including a nested
 * growth album whose semesters are Picture beans. Neither this class nor GrowthAlbum implements
 * Serializable, unlike Picture, so only the Picture list inside can be put into an Intent extra
 * directly.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A student's profile. splendid is ';'-joined URLs.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class StudentInfo {
    private String nickname;
    private String avatar;
    private String phoneNumber;
    private String hxChat;
    /**
     * splendid is one String; splitting on ';' is left to callers, and an empty value splits into
     * a single empty element.
     */
    private String splendid;
    /**
     * growthAlbum is null when the reply has no growthAlbum object.
     */
    private GrowthAlbum growthAlbum;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHxChat() {
        return hxChat;
    }

    public void setHxChat(String hxChat) {
        this.hxChat = hxChat;
    }

    public String getSplendid() {
        return splendid;
    }

    public void setSplendid(String splendid) {
        this.splendid = splendid;
    }

    public GrowthAlbum getGrowthAlbum() {
        return growthAlbum;
    }

    public void setGrowthAlbum(GrowthAlbum growthAlbum) {
        this.growthAlbum = growthAlbum;
    }

    /**
     * The growth album: the photo count and the semesters.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class GrowthAlbum {
        /**
         * pictureNum is taken from the server as is and is not recomputed from pictures, so the
         * two can disagree.
         */
        private int pictureNum;
        /**
         * pictures keeps the order of the JSON array and is null, not empty, when the key is
         * absent.
         */
        private List<Picture> pictures;

        public int getPictureNum() {
            return pictureNum;
        }

        public void setPictureNum(int pictureNum) {
            this.pictureNum = pictureNum;
        }

        public List<Picture> getPictures() {
            return pictures;
        }

        public void setPictures(List<Picture> pictures) {
            this.pictures = pictures;
        }
    }
}
