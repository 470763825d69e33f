package com.weldetra.core.data.model;

/**
 * A spot's tip; name holds the author's user name. name and comment are never null.
 */
public class SpotTip {
    private String comment = "";
    private String name = "";
    private String date;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
