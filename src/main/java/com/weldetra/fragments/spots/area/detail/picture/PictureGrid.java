/*
 * Shows or hides the layout that holds the photo pager; hiding uses INVISIBLE, so the grid keeps
 * its space while the detail panel is open.
 */
package com.weldetra.fragments.spots.area.detail.picture;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class PictureGrid {

    private final Context context;
    private final Pictures pictures;
    private final RelativeLayout grid;

    public PictureGrid(Pictures pictures, Context context, RelativeLayout layout) {
	this.pictures = pictures;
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
