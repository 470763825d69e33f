/*
 * Holds one feed entry as the app receives it: title, text, highlight and thumbnail, a date as
 * text, its media items, the like count and flag, and its tags. It is a plain holder; each setter
 * stores its value as given, with no checks.
 */
package com.weldetra.core.data.model;

/**
 * A feed entry; tags is never null.
 */
public class Feed {
    private int id;
    private String date;
    private String highlight;
    private String thumb;
    private String title;
    private String text;
    /**
     * Unlike tags it has no default, so it stays null until setMedia is called.
     */
    private FeedMedia[] media;
    /**
     * setLiked changes only the flag and setLikes only the count; neither updates the other, so a
     * like toggle has to set both.
     */
    private int likes;
    private boolean liked;
    private boolean ad;
    private String[] tags = new String[0];

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public FeedMedia[] getMedia() {
        return media;
    }

    public void setMedia(FeedMedia[] media) {
        this.media = media;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
