/*
 * Holds one page of friends plus paging data. totalFriends is a separate field, and nothing here
 * ties it to friends.length, so it can count friends beyond this page.
 */
package com.weldetra.core.data.model;

public class Friends {
    private Pagination pagination;
    private int totalFriends;
    private Friend[] friends;

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public int getTotalFriends() {
        return totalFriends;
    }

    public void setTotalFriends(int totalFriends) {
        this.totalFriends = totalFriends;
    }

    /**
     * Returns the stored array reference, not a copy.
     */
    public Friend[] getFriends() {
        return friends;
    }

    public void setFriends(Friend[] friends) {
        this.friends = friends;
    }
}
