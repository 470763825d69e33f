/*
 * Holds one comment on a spot: the author's id and name, the date, the comment text and the
 * author's avatar.
 */
package com.weldetra.core.data.model;

/**
 * A comment on a spot; thumb holds the author's avatar (JSON "userThumb").
 */
public class SpotComment {
    private int userId;
    private String userName;
    /**
     * Kept as the text the server sends, with no parsing.
     */
    private String date;
    private String comment;
    private String thumb;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
