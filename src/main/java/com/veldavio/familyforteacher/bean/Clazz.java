/*
 * Carries one class's state as parsed by Jackson, which ignores unknown properties. It holds ids,
 * the name, on-duty text, three flags for new homework, announcements and events, a PhoneBook, a
 * ClassMoment and a course list. Because it is Serializable it can go into an Intent or Bundle.
 * Its nested PhoneBook and ClassMoment are Serializable too, and course must hold a serializable
 * List implementation when the object is written.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Clazz implements Serializable{

    /**
     * Primitive ids and flags default to 0 and false when the JSON omits them, so a zero id cannot
     * be told apart from a missing one.
     */
    private int classId;
    private int gradeId;
    private String className;
    private String onDuty;
    private boolean newHomework;
    private boolean newAnnounce;
    private boolean newEvent;
    private PhoneBook phoneBook;
    private ClassMoment classMoment;
    private List<String> course;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isNewHomework() {
        return newHomework;
    }

    public void setNewHomework(boolean newHomework) {
        this.newHomework = newHomework;
    }

    public String getOnDuty() {
        return onDuty;
    }

    public void setOnDuty(String onDuty) {
        this.onDuty = onDuty;
    }

    public boolean isNewAnnounce() {
        return newAnnounce;
    }

    public void setNewAnnounce(boolean newAnnounce) {
        this.newAnnounce = newAnnounce;
    }

    public boolean isNewEvent() {
        return newEvent;
    }

    public void setNewEvent(boolean newEvent) {
        this.newEvent = newEvent;
    }

    public ClassMoment getClassMoment() {
        return classMoment;
    }

    public void setClassMoment(ClassMoment classMoment) {
        this.classMoment = classMoment;
    }

    public PhoneBook getPhoneBook() {
        return phoneBook;
    }

    public void setPhoneBook(PhoneBook phoneBook) {
        this.phoneBook = phoneBook;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    public List<String> getCourse() {
        return course;
    }

    public void setCourse(List<String> course) {
        this.course = course;
    }
}
