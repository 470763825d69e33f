/*
 * Holds one page of feeds with its paging data. totalFeeds is stored separately from the array,
 * and nothing here keeps it equal to feeds.length.
 */
package com.weldetra.core.data.model;

public class Feeds {
    private Pagination pagination;
    private int totalFeeds;
    private Feed[] feeds;

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public int getTotalFeeds() {
        return totalFeeds;
    }

    public void setTotalFeeds(int totalFeeds) {
        this.totalFeeds = totalFeeds;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show in this object.
     */
    public Feed[] getFeeds() {
        return feeds;
    }

    public void setFeeds(Feed[] feeds) {
        this.feeds = feeds;
    }
}
