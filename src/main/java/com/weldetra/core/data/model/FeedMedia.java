package com.weldetra.core.data.model;

/**
 * One media item of a feed entry; type is "photo" or "video".
 */
public class FeedMedia {
    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
