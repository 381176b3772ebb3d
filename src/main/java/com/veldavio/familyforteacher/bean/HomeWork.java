/*
 * Holds homework data: date text, weekday, the question list, and a begin and end date range with
 * an alias, all kept as unparsed strings. Jackson fills it and skips unknown properties. It is
 * Serializable, but writing it succeeds only if the Question objects and the list holding them are
 * serializable as well.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HomeWork implements Serializable {
    private String today;
    private String weekday;
    private List<Question> question;
    private String hwBeginDate;
    private String hwEndDate;
    private String dateAlias;

    public String getToday() {
        return today;
    }

    public void setToday(String today) {
        this.today = today;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public List<Question> getQuestion() {
        return question;
    }

    public void setQuestion(List<Question> question) {
        this.question = question;
    }

    public String getHwBeginDate() {
        return hwBeginDate;
    }

    public void setHwBeginDate(String hwBeginDate) {
        this.hwBeginDate = hwBeginDate;
    }

    public String getHwEndDate() {
        return hwEndDate;
    }

    public void setHwEndDate(String hwEndDate) {
        this.hwEndDate = hwEndDate;
    }

    public String getDateAlias() {
        return dateAlias;
    }

    public void setDateAlias(String dateAlias) {
        this.dateAlias = dateAlias;
    }
}
