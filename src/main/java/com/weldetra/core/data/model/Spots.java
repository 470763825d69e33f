/*
 * Filled by SpotMapper.mapResult; totalSpots is read from its own JSON key, so it may exceed
 * spots.length, which covers only this page.
 */
package com.weldetra.core.data.model;

public class Spots {
    private Pagination pagination;
    private int totalSpots;
    private Spot[] spots;

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public int getTotalSpots() {
        return totalSpots;
    }

    public void setTotalSpots(int totalSpots) {
        this.totalSpots = totalSpots;
    }

    /**
     * Returns the stored array reference, so its Spot entries, distance included, are shared with
     * the caller.
     */
    public Spot[] getSpots() {
        return spots;
    }

    public void setSpots(Spot[] spots) {
        this.spots = spots;
    }
}
