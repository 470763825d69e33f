// Stand-in for video playback (android.widget.VideoView): start() plays for the video's duration, then reports completion.
package device;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class FakeVideoView extends ShadowVideoView {

    /** Length of a video the device knows nothing about (e.g. a stream from the backend). */
    public static final int DEFAULT_DURATION = 5000;

    @Implementation
    protected void start() {
        super.start();
        String source = getVideoPath() != null ? getVideoPath() : getVideoURIString();
        if (source == null) {
            return;
        }
        int duration = DEFAULT_DURATION;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(source);
        String known = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (known != null) {
            duration = Integer.parseInt(known);
        }
        setDuration(duration);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getCurrentVideoState() == START && getOnCompletionListener() != null) {
                    getOnCompletionListener().onCompletion(null);
                }
            }
        }, duration);
    }
}
