/*
 * Holds one ranking row as bound from JSON, ignoring unknown properties.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A red-flower ranking entry.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Rank {
    /**
     * rank is the position supplied by the server and is not computed from score here; both are
     * ints and read as 0 when absent.
     */
    private int rank;
    private String avatar;
    private String nickname;
    private int score;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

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
