package com.weldetra.core.data.model;

/**
 * One page of comments plus paging data; totalFeeds holds the overall count, not the length of
 * this page.
 */
public class Comments {
    private Pagination pagination;
    private int totalFeeds;
    private Comment[] comments;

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

    public Comment[] getComments() {
        return comments;
    }

    public void setComments(Comment[] comments) {
        this.comments = comments;
    }
}
