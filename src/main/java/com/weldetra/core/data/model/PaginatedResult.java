package com.weldetra.core.data.model;

/**
 * Paging fields with no accessors; the listing models use Pagination instead.
 */
public class PaginatedResult {
    private int currentPage;
    private int perPage;
    private int totalPages;
}
