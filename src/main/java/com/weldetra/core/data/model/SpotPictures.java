/*
 * Filled by SpotPicturesMapper.mapResult, which reads totalPhotos from its own JSON key, so it may
 * exceed photos.length for a single page.
 */
package com.weldetra.core.data.model;

public class SpotPictures {
    private Pagination pagination;
    private int totalPhotos;
    private SpotPicture[] photos;

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public int getTotalPhotos() {
        return totalPhotos;
    }

    public void setTotalPhotos(int totalPhotos) {
        this.totalPhotos = totalPhotos;
    }

    /**
     * Returns the stored array reference; callers that change it change this object.
     */
    public SpotPicture[] getPhotos() {
        return photos;
    }

    public void setPhotos(SpotPicture[] photos) {
        this.photos = photos;
    }
}
