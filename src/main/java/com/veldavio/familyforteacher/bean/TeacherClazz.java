package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A class of the teacher and the teacher's role there ("HEADTEACHER").
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TeacherClazz {
    private int classId;
    private String role;

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
