/*
 * Jackson bean for one teacher account, also stored by LiteOrm.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

import java.io.Serializable;

/**
 * A teacher who can run a club. Serializable (Intent extras); also a LiteOrm table, searched on nickname. title is the client-side pinyin initial.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ClubPrincipal implements Serializable {
    /**
     * BY_MYSELF makes LiteOrm use the accountId the app supplies instead of generating one, so the
     * server id is the row key.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    private int accountId;
    /**
     * The login account text, separate from the numeric accountId.
     */
    private String account;
    private String nickname;
    private String avatar;
    private String title;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
