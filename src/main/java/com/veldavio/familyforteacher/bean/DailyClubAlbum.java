/*
 * Jackson bean for one day of club pictures, plus fields for upload progress.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One day of a club's album. The server sends date, count and pictures; the rest is upload progress kept by the client.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DailyClubAlbum {
    private String date;
    /**
     * Reported by the server; it is not derived from the size of pictures.
     */
    private int count;
    private List<ClubPicture> pictures;
    /**
     * Progress counters; for example 3 of 10 gives successNum 3 and totalNum 10.
     */
    private int totalNum;
    private int successNum;
    private int historyNum;
    /**
     * Holds UploadBean entries; null until set.
     */
    private List<UploadBean> uploadBeanList;
    /**
     * Primitive, so it starts false.
     */
    private boolean isStop;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ClubPicture> getPictures() {
        return pictures;
    }

    public void setPictures(List<ClubPicture> pictures) {
        this.pictures = pictures;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public void setHistoryNum(int historyNum) {
        this.historyNum = historyNum;
    }

    public List<UploadBean> getUploadBeanList() {
        return uploadBeanList;
    }

    public void setUploadBeanList(List<UploadBean> uploadBeanList) {
        this.uploadBeanList = uploadBeanList;
    }

    public boolean isStop() {
        return isStop;
    }

    public void setIsStop(boolean isStop) {
        this.isStop = isStop;
    }
}
