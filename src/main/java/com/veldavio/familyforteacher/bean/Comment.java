/*
 * Jackson bean for one comment and the reply to it. Unknown keys are ignored; missing strings stay
 * null and missing numbers stay 0.
 */
package com.veldavio.familyforteacher.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A comment on a question.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Comment {
    /**
     * Numeric id, 0 when missing.
     */
    private int commentId;
    private String avatar;
    private String nickname;
    /**
     * The comment text; the JSON key is "comment", the same as the class name.
     */
    private String comment;
    private String commentTime;
    private int approvalCount;
    /**
     * JSON key "hasApproval", from isHasApproval and setHasApproval.
     */
    private boolean hasApproval;
    /**
     * The reply fields are null when the JSON has no reply keys.
     */
    private String replyContent;
    private String replyTime;

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(String commentTime) {
        this.commentTime = commentTime;
    }

    public int getApprovalCount() {
        return approvalCount;
    }

    public void setApprovalCount(int approvalCount) {
        this.approvalCount = approvalCount;
    }

    public boolean isHasApproval() {
        return hasApproval;
    }

    public void setHasApproval(boolean hasApproval) {
        this.hasApproval = hasApproval;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }
}
