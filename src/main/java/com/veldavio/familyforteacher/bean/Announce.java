/*
 * Holds one announcement read from JSON by Jackson, which skips properties this class does not
 * declare instead of failing. Besides getters and setters, it offers clone, a field-by-field copy.
 * The copy is an independent instance whose read flag or message can change without touching the
 * original.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Announce {
    private int announceId;
    private String announceTime;
    private String announcer;
    private String announceIcon;
    private String message;
    private boolean readState;
    public int getAnnounceId() {
        return announceId;
    }

    public void setAnnounceId(int announceId) {
        this.announceId = announceId;
    }

    public String getAnnounceTime() {
        return announceTime;
    }

    public void setAnnounceTime(String announceTime) {
        this.announceTime = announceTime;
    }

    public String getAnnouncer() {
        return announcer;
    }

    public void setAnnouncer(String announcer) {
        this.announcer = announcer;
    }

    public String getAnnounceIcon() {
        return announceIcon;
    }

    public void setAnnounceIcon(String announceIcon) {
        this.announceIcon = announceIcon;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isReadState() {
        return readState;
    }

    public void setReadState(boolean readState) {
        this.readState = readState;
    }

    /**
     * Builds the copy through setters instead of super.clone, so Cloneable is not required. Every
     * field is a primitive or an immutable String, so the copy shares nothing that can change.
     */
    public Announce clone(){
        Announce copy=new Announce();
        copy.setAnnounceId(this.announceId);
        copy.setAnnounceIcon(this.announceIcon);
        copy.setAnnouncer(this.announcer);
        copy.setAnnounceTime(this.announceTime);
        copy.setMessage(this.message);
        copy.setReadState(this.readState);
        return copy;
    }


}
