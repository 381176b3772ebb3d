/*
 * Describes one day's album upload for a club: the files to send, progress counters and a stop
 * flag, bound from JSON with unknown fields ignored.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * One day's album upload job. Serializable (Intent extra "uploadBean"); also kept in prefs as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UploadBean implements Serializable {
    private int clubId;
    private String date;
    /**
     * path is a single String alongside pathList; the bean does not derive one from the other.
     */
    private String path;
    private List<String> pathList;
    /**
     * successNum and totalNum are plain counters with no check that successNum stays within 0 to
     * totalNum; a figure such as 3 of 10 is only as accurate as whatever sets them.
     */
    private int successNum;
    private int totalNum;
    /**
     * stop defaults to false; setting it only changes this flag, and nothing in this class halts
     * an upload by itself.
     */
    private boolean stop;

    public int getClubId() {
        return clubId;
    }

    public void setClubId(int clubId) {
        this.clubId = clubId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<String> getPathList() {
        return pathList;
    }

    public void setPathList(List<String> pathList) {
        this.pathList = pathList;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
