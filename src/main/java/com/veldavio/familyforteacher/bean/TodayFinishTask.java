/*
 * Pairs a student's avatar and nickname with the list of family tasks they completed today, as
 * bound from JSON with unknown fields ignored.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A student with the family tasks done today.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TodayFinishTask {
    private String avatar;
    private String nickname;
    /**
     * familyTask is null when omitted and otherwise holds LoveTask beans in the order the JSON
     * lists them.
     */
    private List<LoveTask> familyTask;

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

    public List<LoveTask> getFamilyTask() {
        return familyTask;
    }

    public void setFamilyTask(List<LoveTask> familyTask) {
        this.familyTask = familyTask;
    }
}
