/*
 * Renders one page of the feed media pager, chosen by the media type. A "photo" item fills the
 * view with an image loaded through AQuery. A "video" item shows a centered play icon that
 * launches VideoPlayerActivity with the absolute video URL in the "videoUrl" extra. Any other type
 * leaves the view empty.
 */
package com.weldetra.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.activity.VideoPlayerActivity;
import com.weldetra.core.data.model.FeedMedia;
import com.weldetra.util.UrlUtil;

import nu.gardevan.util.Logger;

public class FeedMediaView extends RelativeLayout {

	private ImageView image;
	private final FeedMedia feedMedia;

	public FeedMediaView(final Context context, final FeedMedia feedMedia) {
		super(context);

		this.feedMedia = feedMedia;

		Logger.debug(feedMedia.getType());

		// Types are matched exactly and with case, so "Photo" would produce an empty page.
		if (feedMedia.getType().equals("photo")) {
			buildImage(UrlUtil.getAbsoluteMediaUrl("/feed" + feedMedia.getUrl()));
		} else if (feedMedia.getType().equals("video")) {
			final ImageView image = new ImageView(getContext());
			image.setImageResource(R.drawable.video_big_play);
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_IN_PARENT);
			image.setLayoutParams(params);
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					playVideo();
				}
			});
			addView(image);
		}
	}

	/**
	 * Play the video.
	 */
	private void playVideo() {
		final Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
		// The video URL is built the same way as the photo URL, with "/feed" before the item path.
		intent.putExtra("videoUrl", UrlUtil.getAbsoluteMediaUrl("/feed" + feedMedia.getUrl()));
		getContext().startActivity(intent);
	}

	/**
	 * Build out the image view.
	 * 
	 * @param url
	 */
	private void buildImage(final String url) {
		image = new ImageView(getContext());
		// FIT_XY stretches the image to the page's full size without keeping its aspect ratio.
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT);
		image.setLayoutParams(params);
		addView(image);

		final AQuery aq = new AQuery(this);
		aq.id(image).image(url);
	}

	/**
	 * Called by the pager adapter's destroyItem and drops this page's child views.
	 */
	public void dispose() {
		removeAllViews();
	}

}
