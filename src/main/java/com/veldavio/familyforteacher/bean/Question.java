package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A homework item. Serializable: HomeWork holds it and it is the "question" extra. picture is ';'-joined URLs.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Question implements Serializable {
    private int homeworkId;
    private String question;
    private String picture;

    public int getHomeworkId() {
        return homeworkId;
    }

    public void setHomeworkId(int homeworkId) {
        this.homeworkId = homeworkId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
