/*
 * One clickable video thumbnail in a page grid: it loads its image from UrlUtil's absolute media
 * URL and forwards clicks to Videos, which opens the detail panel.
 */
package com.weldetra.fragments.spots.area.detail.video;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.util.UrlUtil;

public class VideoThumb extends FrameLayout implements View.OnClickListener {

    private AQuery aq;
    private final SpotVideo spotVideo;
    private final Videos videos;
    private VideoThumb next;

    public VideoThumb(Videos videos, Context context, SpotVideo spotVideo) {
	super(context);
	this.videos = videos;
	this.spotVideo = spotVideo;
	inflate(getContext(), R.layout.spots_video_thumb, this);
	aq = new AQuery(this);
	this.setOnClickListener(this);
	// The two true flags ask AQuery for memory and file caching, and a target width of 0 loads the
	// image without downsampling.
	aq.id(R.id.picture_thumb_holder).image(UrlUtil.getAbsoluteMediaUrl(spotVideo.getThumb()), true, true, 0, 0, null, 0, Float.MAX_VALUE);
    }

    @Override
    public void onClick(View v) {
	videos.onThumbClick(spotVideo);
    }

    public void setNext(VideoThumb next) {
	this.next = next;
    }

}
