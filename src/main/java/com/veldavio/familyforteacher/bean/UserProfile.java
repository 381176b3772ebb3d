/*
 * Wraps a single avatar string parsed from JSON, ignoring any other properties the reply carries.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A student who finished a task.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserProfile {
    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
