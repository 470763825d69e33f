package com.weldetra.core.data.model;

/**
 * An ad: img is its image path on the media server, link the page it opens.
 */
public class Ad {
    private String img;
    private String link;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
