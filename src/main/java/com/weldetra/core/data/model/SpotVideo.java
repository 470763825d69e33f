package com.weldetra.core.data.model;

/**
 * A video with its author: every field of a photo, and screen, the poster image.
 */
public class SpotVideo extends SpotPicture {
    private String screen;

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }
}
