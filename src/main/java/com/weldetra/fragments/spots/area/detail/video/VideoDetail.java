/*
 * Controls the panel that shows a single video using the video list's item view; Videos toggles it
 * against the grid, and show records the selected video.
 */
package com.weldetra.fragments.spots.area.detail.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.fragments.videos.area.videoList.Item;
import com.weldetra.util.Utils;

public class VideoDetail {

    private final Context context;
    private final Videos videos;
    private final AQuery aq;
    private final ViewGroup container;
    private final RelativeLayout detail;
    private SpotVideo spotVideo;

    public VideoDetail(Videos videos, Context context, RelativeLayout layout) {
	this.videos = videos;
	this.context = context;
	this.detail = layout;
	aq = new AQuery(detail);
	container = (ViewGroup) detail.findViewById(R.id.container);
    }

    public void hide() {
	detail.setVisibility(View.GONE);
    }

    public void show(SpotVideo spotVideo) {
	this.spotVideo = spotVideo;
	detail.setVisibility(View.VISIBLE);

	// Clearing first means each show replaces the previous item rather than adding another.
	container.removeAllViews();
	final Item item = new Item(context);
	item.setData(spotVideo, null);
	// After the item's first layout pass, the listener removes itself so it runs once. It then
	// asks the detail panel to lay out again so the panel can adjust to the item's measured size.
	item.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	    @SuppressWarnings("deprecation")
	    @Override
	    public void onGlobalLayout() {
		Utils.removeLayoutListener(item, this);
		detail.requestLayout();
	    }
	});
	container.addView(item);
    }

}
