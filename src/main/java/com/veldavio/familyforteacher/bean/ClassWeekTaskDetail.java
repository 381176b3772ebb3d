/*
 * Describes one weekly task entry: avatar, nickname, splendid and detail text, a finish date
 * string, an int favor, a boolean favorStatus, a list of favor names, comments and a task log id.
 * Jackson fills it from JSON and skips unknown properties. Dates and text are kept as strings and
 * never parsed.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ClassWeekTaskDetail {
    private String avatar;
    private String nickname;
    private String splendid;
    private String detail;
    private String finishDate;
    private int favor;
    private boolean favorStatus;
    /**
     * Starts as an empty list, so getFavorNames is non-null until a null is set. comments has no
     * such default and stays null when the JSON omits it.
     */
    private List<String> favorNames = new ArrayList<String>();
    private List<WeekTaskComment> comments;
    private int taskLogId;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSplendid() {
        return splendid;
    }

    public void setSplendid(String splendid) {
        this.splendid = splendid;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public int getFavor() {
        return favor;
    }

    public void setFavor(int favor) {
        this.favor = favor;
    }

    public List<WeekTaskComment> getComments() {
        return comments;
    }

    public void setComments(List<WeekTaskComment> comments) {
        this.comments = comments;
    }

    public int getTaskLogId() {
        return taskLogId;
    }

    public void setTaskLogId(int taskLogId) {
        this.taskLogId = taskLogId;
    }

    public boolean isFavorStatus() {
        return favorStatus;
    }

    public void setFavorStatus(boolean favorStatus) {
        this.favorStatus = favorStatus;
    }

    public List<String> getFavorNames() {
        return favorNames;
    }

    public void setFavorNames(List<String> favorNames) {
        this.favorNames = favorNames;
    }

}
