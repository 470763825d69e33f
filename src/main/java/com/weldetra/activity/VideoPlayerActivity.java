/*
 * Plays a video with standard media controls as soon as it opens, taking a "videoUrl" URI extra
 * first and otherwise a "videoPath" file extra; for a logged-out user it closes at once. With the
 * "exitOnCompletion" extra set to true it finishes itself when playback ends.
 */
package com.weldetra.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.weldetra.R;
import com.weldetra.SwitchApplication;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!SwitchApplication.isLogged()) {
			finish();
		} else {		
			setContentView(R.layout.activity_video);
			videoView = (VideoView) findViewById(R.id.video_player);
			
			if (getIntent().hasExtra("videoUrl")) {
				videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
			} else if (getIntent().hasExtra("videoPath")) {
				videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
			}
			
			videoView.setMediaController(new MediaController(this));
			videoView.setOnCompletionListener(this);
			videoView.requestFocus();
			videoView.start();
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (getIntent().getBooleanExtra("exitOnCompletion", false)) {
			finish();
		}
	}

}
