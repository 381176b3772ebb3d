/*
 * Holds one parent question with its comment count and optional answer, bound from JSON by Jackson
 * with unknown properties skipped.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A parent's question with its answer. Serializable (Intent extra "question"); answer is null when unanswered.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class QuestionAck implements Serializable {
    private int questionId;
    private String avatar;
    private String nickname;
    private String title;
    private String description;
    /**
     * commentCount is an int, so a reply without it reads as 0 rather than null.
     */
    private int commentCount;
    /**
     * For the object to pass through Java serialization, answer's type must itself be Serializable
     * whenever answer is non-null; a null answer serializes without that requirement.
     */
    private Answer answer;

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public Answer getAnswer() {
        return answer;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }
}
