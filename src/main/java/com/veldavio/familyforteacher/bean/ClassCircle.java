/*
 * Groups the parts of a class circle: a class photo string, a Notice as the announcement, a top
 * UserIntegral, and two TaskFinishDetail summaries for the weekly and family tasks. Jackson fills
 * it from JSON and ignores unknown properties. Any part missing from the JSON stays null, so
 * readers must check each one.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ClassCircle {
    private String classPhoto;
    private Notice announcement;
    private UserIntegral top;
    private TaskFinishDetail weekTask;
    private TaskFinishDetail familyTask;

    public String getClassPhoto() {
        return classPhoto;
    }

    public void setClassPhoto(String classPhoto) {
        this.classPhoto = classPhoto;
    }

    public Notice getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(Notice announcement) {
        this.announcement = announcement;
    }

    public UserIntegral getTop() {
        return top;
    }

    public void setTop(UserIntegral top) {
        this.top = top;
    }

    public TaskFinishDetail getWeekTask() {
        return weekTask;
    }

    public void setWeekTask(TaskFinishDetail weekTask){
        this.weekTask=weekTask;
    }

    public TaskFinishDetail getFamilyTask() {
        return familyTask;
    }

    public void setFamilyTask(TaskFinishDetail familyTask) {
        this.familyTask = familyTask;
    }

}
