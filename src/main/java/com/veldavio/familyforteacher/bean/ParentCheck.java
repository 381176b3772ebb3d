/*
 * Holds one parent awaiting verification, bound from JSON by Jackson with unknown fields ignored.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A parent waiting to be verified.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ParentCheck {
    /**
     * kinshipId is an int, so an absent value reads as 0; it is the only numeric key this bean
     * carries.
     */
    private int kinshipId;
    private String guardian;
    private String avatar;

    public int getKinshipId() {
        return kinshipId;
    }

    public void setKinshipId(int kinshipId) {
        this.kinshipId = kinshipId;
    }

    public String getGuardian() {
        return guardian;
    }

    public void setGuardian(String guardian) {
        this.guardian = guardian;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
