/*
 * Jackson bean for one teacher answer. JSON keys with no matching property are ignored. Fields
 * absent from the JSON stay null for strings, 0 for counts and false for flags.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The teacher's answer. Serializable because QuestionAck, an Intent extra, holds it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Answer implements Serializable {
    /**
     * Jackson maps by getter and setter name, so renaming an accessor changes the JSON key it
     * reads.
     */
    private String content;
    private String teacherAvatar;
    private String teacherName;
    private String teacherRank;
    private String answerUrl;
    /**
     * Primitive counts read as 0 when the key is missing, which cannot be told apart from a real
     * 0.
     */
    private int approvalCount;
    private int favorCount;
    /**
     * Read through isHasApproval and written through setHasApproval, so the JSON key is
     * "hasApproval"; hasFavor works the same way.
     */
    private boolean hasApproval;
    private boolean hasFavor;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTeacherAvatar() {
        return teacherAvatar;
    }

    public void setTeacherAvatar(String teacherAvatar) {
        this.teacherAvatar = teacherAvatar;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getTeacherRank() {
        return teacherRank;
    }

    public void setTeacherRank(String teacherRank) {
        this.teacherRank = teacherRank;
    }

    public String getAnswerUrl() {
        return answerUrl;
    }

    public void setAnswerUrl(String answerUrl) {
        this.answerUrl = answerUrl;
    }

    public int getApprovalCount() {
        return approvalCount;
    }

    public void setApprovalCount(int approvalCount) {
        this.approvalCount = approvalCount;
    }

    public int getFavorCount() {
        return favorCount;
    }

    public void setFavorCount(int favorCount) {
        this.favorCount = favorCount;
    }

    public boolean isHasApproval() {
        return hasApproval;
    }

    public void setHasApproval(boolean hasApproval) {
        this.hasApproval = hasApproval;
    }

    public boolean isHasFavor() {
        return hasFavor;
    }

    public void setHasFavor(boolean hasFavor) {
        this.hasFavor = hasFavor;
    }
}
