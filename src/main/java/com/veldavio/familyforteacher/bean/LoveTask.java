/*
 * Jackson-bound holder of one family task's name and its index, both kept as strings; unknown JSON
 * fields are skipped rather than failing the parse.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A family (love) task; index is shown as is.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LoveTask {
    private String name;
    private String index;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
