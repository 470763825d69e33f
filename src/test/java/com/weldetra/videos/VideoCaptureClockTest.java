package com.weldetra.videos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.weldetra.AppRun;
import com.weldetra.R;
import com.weldetra.activity.MainActivity;
import com.weldetra.activity.VideoCaptureActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The recording's time limits. The capture screen times them with System.currentTimeMillis(); instrumenting its
 * class makes that call read Robolectric's clock, so a minute passes in idleFor() instead of in wall time.
 */
@Config(instrumentedPackages = "com.weldetra.activity.VideoCaptureActivity")
public class VideoCaptureClockTest extends AppRun {

	/** Lets Robolectric's clock run on to the given uptime (a redraw may move it on by a frame in between). */
	private static void idleUntil(long uptime) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
	}

	private static boolean recording(Activity capture) {
		return !capture.findViewById(R.id.videorecorder_post_record).isShown();
	}

	@Test
	public void aStopBefore1500MsIsIgnoredAndTheRecordingStopsByItselfAt60Seconds() {
		MainActivity main = launchAsAna();
		main.findViewById(R.id.home_video).performClick();
		waitFor("videos", () -> main.findViewById(R.id.button_camera) != null);
		main.findViewById(R.id.button_camera).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity capture = Robolectric.buildActivity(VideoCaptureActivity.class, intent).setup().get();
		TextView time = (TextView) capture.findViewById(R.id.videorecorder_time_label);

		capture.findViewById(R.id.videorecorder_rec_button).performClick();
		long start = SystemClock.uptimeMillis();
		idleUntil(start + 1000);
		capture.findViewById(R.id.videorecorder_rec_button).performClick();
		assertTrue("a stop within 1500 ms is ignored", recording(capture));

		idleUntil(start + 12500);
		waitFor("the countdown at 47.5 s", () -> time.getText().toString().startsWith("00'47\""));
		idleUntil(start + 59500);
		waitFor("the countdown's last second", () -> time.getText().toString().startsWith("00'00\" "));
		assertTrue(recording(capture));
		idleUntil(start + 60100);
		waitFor("stopped by itself at 60 s", () -> !recording(capture));
		assertTrue(capture.findViewById(R.id.videorecorder_duration_label).isShown());
	}
}
