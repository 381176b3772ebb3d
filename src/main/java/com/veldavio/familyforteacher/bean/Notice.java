package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The latest announcement on the class circle.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Notice {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
