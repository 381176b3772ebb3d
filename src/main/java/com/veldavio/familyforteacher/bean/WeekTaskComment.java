/*
 * Holds one comment's author nickname and text as strings bound from JSON; unknown properties are
 * skipped and missing ones stay null.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A comment on a weekly task.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class WeekTaskComment {
    private String nickname;
    private String comment;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
