/*
 * Jackson bean for one weekly task with its log entries; unknown keys are ignored.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The class's task of the week.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ClassWeekTask {
    private String taskIcon;
    private String taskName;
    /**
     * Filled from a JSON array, one ClassWeekTaskDetail per element; it is null when the key is
     * missing.
     */
    private List<ClassWeekTaskDetail> taskLogs;

    public String getTaskIcon() {
        return taskIcon;
    }

    public void setTaskIcon(String taskIcon) {
        this.taskIcon = taskIcon;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public List<ClassWeekTaskDetail> getTaskLogs() {
        return taskLogs;
    }

    public void setTaskLogs(List<ClassWeekTaskDetail> taskLogs) {
        this.taskLogs = taskLogs;
    }
}
