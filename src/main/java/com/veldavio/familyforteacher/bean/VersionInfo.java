/*
 * Holds update details bound from JSON with unknown fields ignored.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A newer app version. market is ';'-separated package names of app markets.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VersionInfo {
    /**
     * market is kept unsplit; callers separate the package names themselves.
     */
    private String market;
    /**
     * forceUpdate reads as false when the key is absent from the reply.
     */
    private boolean forceUpdate;
    private String updateLog;
    private String downloadUrl;

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
