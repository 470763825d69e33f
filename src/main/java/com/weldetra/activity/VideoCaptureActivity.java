/*
 * Records a video of up to one minute from the device camera into a new media file, then lets the
 * user delete, replay, share or keep it. The surface callbacks open the camera and run its
 * preview. The record button toggles record(): starting frees the preview camera, and
 * prepareRecorder reopens it, builds a MediaRecorder and starts a 10 ms timer whose main-thread
 * handler shows the remaining time. Stopping releases the recorder, switches to the post-record
 * view and reads a frame and the duration from the file, saving the frame as a JPEG thumbnail
 * whose path goes to the share screen.
 */
package com.weldetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.videoshare.VideoShareActivity;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import nu.gardevan.util.Logger;

public class VideoCaptureActivity extends Activity implements SurfaceHolder.Callback {

	private View btnRecord;

	/**
	 * Output file of the current recording, replaced on each start and read by delete, play and
	 * share.
	 */
	private File videoFile;

	/**
	 * JPEG thumbnail path, set only in showPostRecorded after a recording stops.
	 */
	private File thumbFile;

	/**
	 * True from recorder.start() until a stop or onPause; cancel and the countdown check it.
	 */
	private boolean recording;

	private Camera camera;
	private MediaRecorder recorder;
	private SurfaceHolder holder;

	private View postRecorded;

	private View recordScreen;

	private View btnCancel;

	private View btnDelete;

	private View btnPlay;

	private View btnShare;

	private View btnComplete;
	
	private Timer timer;
	private Handler handler;
	/**
	 * Wall-clock ms of the recording start, used for the 1500 ms minimum and the 60000 ms
	 * countdown.
	 */
	private long recordingStart;
	private long currentTime;
	private TextView timeLabel;
	private TextView durationLabel;
	/**
	 * Length in ms read from the saved file's metadata after stopping.
	 */
	private Integer videoDuration;
	
	private DecimalFormat formatThree;
	private DecimalFormat formatTwo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For a logged-out user the activity closes and none of the views or listeners below are
		// set up.
		if (!SwitchApplication.isLogged()) {
			finish();
		} else {
			setContentView(R.layout.activity_videocapture);

			FontManager.overrideFonts(this, findViewById(R.id.main));

			holder = ((SurfaceView) findViewById(R.id.surfaceview))
					.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			recordScreen = findViewById(R.id.videorecorder_record_view);
			timeLabel = (TextView) findViewById(R.id.videorecorder_time_label);
			
			postRecorded = findViewById(R.id.videorecorder_post_record);
			postRecorded.setVisibility(View.GONE);

			btnCancel = findViewById(R.id.videorecorder_cancel_button);
			btnDelete = findViewById(R.id.videorecorder_delete_button);
			btnPlay = findViewById(R.id.videorecorder_play_button);
			btnShare = findViewById(R.id.videorecorder_share_button);
			btnComplete = findViewById(R.id.videorecorder_complete_button);

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A running recording is stopped through record() first, which keeps the file;
					// within 1500 ms of start that stop is ignored.
					if (recording) {
						record();
					}
					finish();
				}
			});
			
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteVideo();
				}
			});

			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playVideo();
				}
			});

			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareVideo();
					SwitchApplication.GATracker.sendEvent("app_interaction", "share", "video_share", 0l);
				}
			});

			btnComplete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					complete();
					SwitchApplication.GATracker.sendEvent("app_interaction", "save", "video_save", 0l );
				}
			});

			btnRecord = findViewById(R.id.videorecorder_rec_button);
			btnRecord.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					record();
				}
			});
			
			timeLabel.setText("00'00\" 000");
		}
	}

	private void record() {
		if (recording) {
			// Stop requests under 1500 ms after start are ignored, e.g. a press at 900 ms leaves
			// the recording running.
			if (System.currentTimeMillis() - recordingStart >= 1500) {
				// Order matters: the recorder is stopped and released (which relocks the camera)
				// before showPostRecorded reads the finished file.
				recorder.stop();
				releaseRecorder();
				recording = false;
				showPostRecorded();
				
				if (timer !=null) {
					timer.cancel();
				}
				
				btnRecord.setBackgroundResource(R.drawable.videorecorder_btn_record);
			}
		} else {
			// Each start gets a new file; the preview camera is released because prepareRecorder
			// opens it again.
			videoFile = UrlUtil.getOutputMediaFile(UrlUtil.MEDIA_TYPE_VIDEO);
			releaseCamera();
			prepareRecorder();
			// prepareRecorder leaves recorder null when prepare() fails, so this is how failure
			// shows.
			if (recorder == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.toast_error_try_again), 1000).show();
				return;
			}
			recorder.start();
			recording = true;
			recordingStart = System.currentTimeMillis();
			btnRecord.setBackgroundResource(R.drawable.videos_recorder_rec);
		}
	}
	
	private Bitmap getVideoFrame()
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(videoFile.getAbsolutePath());
		// The duration metadata is a millisecond count in text form.
		videoDuration = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		durationLabel = (TextView) findViewById(R.id.videorecorder_duration_label);
		// Example: 75432 ms gives 1 minute, 75 - 60 = 15 seconds and 75432 - 75000 = 432 ms, shown
		// as 01'15" 432.
		durationLabel.setText(String.format("%02d'%02d\" %03d", TimeUnit.MILLISECONDS.toMinutes(videoDuration),
			    TimeUnit.MILLISECONDS.toSeconds(videoDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoDuration)),
			    TimeUnit.MILLISECONDS.toMillis(videoDuration) - TimeUnit.MILLISECONDS.toSeconds(videoDuration)*1000
			));
		return mmr.getFrameAtTime();
	}

	private void showPostRecorded() {
		postRecorded.setVisibility(View.VISIBLE);
		recordScreen.setVisibility(View.GONE);
		ImageView image = (ImageView) findViewById(R.id.image_preview);
		
		// getVideoFrame also fills the duration label, so preview image and label come from the
		// same file.
		Bitmap frame = getVideoFrame();
		image.setImageBitmap(frame);
		
		//Write thumb
		thumbFile = UrlUtil.getOutputMediaFile(UrlUtil.MEDIA_TYPE_IMAGE);
		try {
			FileOutputStream out = new FileOutputStream(thumbFile);
			// JPEG at quality 70; any write error is only printed, leaving thumbFile pointing at a
			// path that may hold no image.
			frame.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	private void deleteVideo() {
		// Only the video file is deleted; the screen returns to recording with the label reset.
		File videoToDelete = new File(videoFile.getAbsolutePath());
		videoToDelete.delete();

		postRecorded.setVisibility(View.GONE);
		recordScreen.setVisibility(View.VISIBLE);
		timeLabel.setText("00'00\" 000");
		btnRecord.setBackgroundResource(R.drawable.videorecorder_btn_record);
	}

	private void playVideo() {
		Intent intent = new Intent(this, VideoPlayerActivity.class);
		intent.putExtra("videoPath", videoFile.getAbsolutePath());
		// Makes the player close itself when playback ends.
		intent.putExtra("exitOnCompletion", true);
		startActivity(intent);
	}

	private void shareVideo() {
		Intent intent = new Intent(this, VideoShareActivity.class);
		intent.putExtra("videoPath", videoFile.getAbsolutePath());
		intent.putExtra("thumbPath", thumbFile.getAbsolutePath());
		startActivity(intent);
	}

	private void complete() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The recorder and the camera are both freed when the activity leaves the foreground, so
		// another app can open the camera; a running recording ends there, and its countdown with it.
		releaseRecorder();
		releaseCamera();
		if (timer != null) {
			timer.cancel();
		}
		recording = false;
		btnRecord.setBackgroundResource(R.drawable.videorecorder_btn_record);
	}

	private void prepareRecorder() {
		// Camera.open() with no argument opens the first back-facing camera.
		camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		
		List<Camera.Size> videoSizes = params.getSupportedVideoSizes();
		int width = 0;
		int height = 0;
		int targetSize = 640;
 
		int diff = Integer.MAX_VALUE;
		
		float idealAspect = (float) 9 / 16;
		List<Camera.Size> goodAspect = new ArrayList<Camera.Size>();
		
		for (int i=0; i<videoSizes.size();i++) {
			Logger.debug(videoSizes.get(i).width+","+videoSizes.get(i).height+" - "+((float)videoSizes.get(i).height/(float)videoSizes.get(i).width) + " -- " + idealAspect);
		}

		// pick the supported size whose width is closest to the target
		for (int i=0; i<videoSizes.size();i++) {
			int w = videoSizes.get(i).width;
			int h = videoSizes.get(i).height;
			if (Math.abs(w-targetSize) < diff) { 
				width = w;
				height = h;
				diff = Math.abs(w-targetSize);
			}
		}
		
		recorder = new MediaRecorder();
		// The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks it
		// again.
		camera.unlock();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		// The 480p profile supplies bitrates and audio settings; only frame size and video codec
		// are overridden.
		CamcorderProfile profile = CamcorderProfile
				.get(CamcorderProfile.QUALITY_480P);
		profile.videoFrameWidth = width;
		profile.videoFrameHeight = height;

		profile.videoCodec = MediaRecorder.VideoEncoder.H264;
		
		recorder.setProfile(profile);
		recorder.setOutputFile(videoFile.getAbsolutePath());

		recorder.setPreviewDisplay(holder.getSurface());

		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			releaseRecorder();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			releaseRecorder();
			return;
		}
		
		// Also reset in record() right after start(), so the countdown and the minimum use the
		// later time.
		recordingStart = System.currentTimeMillis();
		handler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				// Counts down from a 60000 ms limit measured from recordingStart. Example: 12345 ms
				// after recordingStart this gives 47655, shown as 00'47" 655.
				currentTime = 60000 - (System.currentTimeMillis() - recordingStart);
				// At zero or below, the recording is stopped through record(); by then far more
				// than 1500 ms have passed, so the stop takes effect.
				if (currentTime <= 0 && recording) {
					record();
					timeLabel.setText("0'0\"0");
				}
				timeLabel.setText(String.format("%02d'%02d\" %03d", TimeUnit.MILLISECONDS.toMinutes(currentTime),
					    TimeUnit.MILLISECONDS.toSeconds(currentTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime)),
					    TimeUnit.MILLISECONDS.toMillis(currentTime) - TimeUnit.MILLISECONDS.toSeconds(currentTime)*1000
					));
				timeLabel.invalidate();
			}
		};
		
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The Timer thread cannot touch views, so every 10 ms it posts a message for the
				// handler on the main thread.
				handler.sendEmptyMessage(0);
			}
		};
		
		timer = new Timer();
		timer.scheduleAtFixedRate(timerTask, 0, 10);
		
	}

	private void releaseRecorder() {
		try {
			// reset() then release() frees the recorder; lock() gives the camera back to this app.
			// Exceptions, including when no recorder exists, are only printed.
			recorder.reset();
			recorder.release();
			recorder = null;
	
			camera.lock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview camera opens once the surface exists; failures are printed and leave no
			// preview.
			camera = Camera.open();
			camera.setPreviewDisplay(this.holder);
			camera.startPreview();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		try {
			// Stopping may fail when no preview is running, so that error is ignored before
			// restarting on the new surface.
			camera.stopPreview();
		} catch (Exception e) {
			// ignored
		}
		try {
			camera.setPreviewDisplay(this.holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the surface gone, recorder and camera are both freed.
		releaseRecorder();
		releaseCamera();
	}
}
