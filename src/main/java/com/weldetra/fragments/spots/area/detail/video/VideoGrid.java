/*
 * Shows or hides the layout holding the video pager; INVISIBLE keeps its space reserved while the
 * detail panel, which uses GONE, is open.
 */
package com.weldetra.fragments.spots.area.detail.video;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class VideoGrid {

    private final RelativeLayout grid;
    private final Videos videos;
    private final Context context;

    public VideoGrid(Videos videos, Context context, RelativeLayout layout) {
	this.videos = videos;
	this.context = context;
	this.grid = layout;
    }

    public void show() {
	grid.setVisibility(View.VISIBLE);
    }

    public void hide() {
	grid.setVisibility(View.INVISIBLE);
    }

}
