/*
 * Holds a nickname and integer score bound from JSON, with unknown properties skipped; score reads
 * as 0 when the reply omits it.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The top-scoring student on the class circle.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserIntegral {
    private String nickname;
    private int score;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
