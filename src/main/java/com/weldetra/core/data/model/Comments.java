package com.weldetra.core.data.model;

/**
 * One page of comments plus paging data; totalComments holds the overall count, not the length of
 * this page.
 */
public class Comments {
    private Pagination pagination;
    private int totalComments;
    private Comment[] comments;

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public Comment[] getComments() {
        return comments;
    }

    public void setComments(Comment[] comments) {
        this.comments = comments;
    }
}
