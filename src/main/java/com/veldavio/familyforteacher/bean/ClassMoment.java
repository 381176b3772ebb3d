/*
 * Holds the latest message text and the unread count of a class moment. It is Serializable so that
 * a serialized Clazz can carry it.
 */
package com.veldavio.familyforteacher.bean;

import java.io.Serializable;

public class ClassMoment implements Serializable {

    private String latestMsg;
    private int unreadMsg;

    public String getLatestMsg() {
        return latestMsg;
    }

    public void setLatestMsg(String latestMsg) {
        this.latestMsg = latestMsg;
    }

    public int getUnreadMsg() {
        return unreadMsg;
    }

    public void setUnreadMsg(int unreadMsg) {
        this.unreadMsg = unreadMsg;
    }


}
