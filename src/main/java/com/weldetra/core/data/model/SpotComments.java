/*
 * Holds one page of spot comments with paging data. totalComments is kept apart from the array and
 * nothing here ties it to comments.length, so it can count comments beyond this page.
 */
package com.weldetra.core.data.model;

public class SpotComments {
    private Pagination pagination;
    private int totalComments;
    private SpotComment[] comments;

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

    /**
     * Returns the stored array reference, not a copy.
     */
    public SpotComment[] getComments() {
        return comments;
    }

    public void setComments(SpotComment[] comments) {
        this.comments = comments;
    }
}
