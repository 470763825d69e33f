/*
 * Plays one spot video in a VideoView it is handed rather than in its own layout; nothing plays
 * until start is called.
 */
package com.weldetra.fragments.spots.area.detail.video;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.util.UrlUtil;

public class VideoPlayer extends RelativeLayout {

    private final VideoDetail videoDetail;
    private final SpotVideo spotVideo;
    private final VideoView videoView;

    public VideoPlayer(Context context, VideoDetail videoDetail, VideoView videoView, SpotVideo spotVideo) {
	super(context);
	this.videoDetail = videoDetail;
	this.spotVideo = spotVideo;
	this.videoView = videoView;
    }

    public void start() {
	videoView.setVisibility(View.VISIBLE);
	// The video's URL is made absolute before parsing. A fresh MediaController is then attached
	// for play, pause and seek controls, and requesting focus lets the view receive key events.
	videoView.setVideoURI(Uri.parse(UrlUtil.getAbsoluteUrl(spotVideo.getUrl())));
	MediaController mediaController = new MediaController(getContext());
	videoView.setMediaController(mediaController);
	videoView.requestFocus();
	videoView.start();
	videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

}
