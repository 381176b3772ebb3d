/*
 * Jackson bean for one year of a club's album: the year as text and its days.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One year of a club's album.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ClubAlbum {
    private String year;
    /**
     * Null when the key is missing.
     */
    private List<DailyClubAlbum> dailyPictures;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public List<DailyClubAlbum> getDailyPictures() {
        return dailyPictures;
    }

    public void setDailyPictures(List<DailyClubAlbum> dailyPictures) {
        this.dailyPictures = dailyPictures;
    }
}
