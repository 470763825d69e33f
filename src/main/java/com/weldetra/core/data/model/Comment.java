/*
 * Holds one comment as read from the API: the author's id, name and avatar, the comment text, and
 * its date kept as the text it arrived in.
 */
package com.weldetra.core.data.model;

public class Comment {
    private int userId;
    private String userName;
    private String userThumb;
    /**
     * Stored as given, with no parsing, so its format is whatever the server sends.
     */
    private String date;
    private String comment;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserThumb() {
        return userThumb;
    }

    public void setUserThumb(String userThumb) {
        this.userThumb = userThumb;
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
}
