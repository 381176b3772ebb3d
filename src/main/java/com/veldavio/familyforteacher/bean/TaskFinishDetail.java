/*
 * Summarizes task completion as a finish count stored as a String rather than a number, plus the
 * UserProfile list. Jackson fills it and ignores unknown properties, and leaves absent fields
 * null.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TaskFinishDetail {
    private String finishCount;
    private List<UserProfile> userInfo;

    public String getFinishCount() {
        return finishCount;
    }

    public void setFinishCount(String finishCount) {
        this.finishCount = finishCount;
    }

    public List<UserProfile> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(List<UserProfile> userInfo) {
        this.userInfo = userInfo;
    }


}
