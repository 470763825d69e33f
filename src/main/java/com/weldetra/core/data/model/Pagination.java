/*
 * Holds the three paging numbers of one listing page: the current page, the page size and the page
 * count.
 */
package com.weldetra.core.data.model;

/**
 * Paging fields of one listing page; every listing model holds one.
 */
public class Pagination {
    /**
     * All three stay 0 until set, so an unfilled page reports zero pages.
     */
    private int currentPage;
    private int perPage;
    private int totalPages;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
