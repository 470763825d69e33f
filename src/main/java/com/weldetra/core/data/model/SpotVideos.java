/*
 * Filled by SpotVideosMapper.mapResult, which reads totalVideos from its own JSON key, so it may
 * exceed videos.length for a single page.
 */
package com.weldetra.core.data.model;

public class SpotVideos {
    private Pagination pagination;
    private int totalVideos;
    private SpotVideo[] videos;

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public int getTotalVideos() {
        return totalVideos;
    }

    public void setTotalVideos(int totalVideos) {
        this.totalVideos = totalVideos;
    }

    /**
     * Returns the stored array reference; callers that change it change this object.
     */
    public SpotVideo[] getVideos() {
        return videos;
    }

    public void setVideos(SpotVideo[] videos) {
        this.videos = videos;
    }
}
