// Stand-in for the video recorder (android.media.MediaRecorder): stop() leaves a small file whose duration and frame MediaMetadataRetriever then reports.
package device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class FakeMediaRecorder extends ShadowMediaRecorder {

    // The start of an MP4 file (an "ftyp" box), enough to be recognised as one.
    private static final byte[] PLACEHOLDER = {
            0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2' };

    private long startedAt;

    @Implementation
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    protected void stop() {
        super.stop();
        String path = getOutputPath();
        if (path == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(PLACEHOLDER);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The app times recording with System.currentTimeMillis() (not shifted by Robolectric), so the duration uses it too.
        long duration = System.currentTimeMillis() - startedAt;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        Bitmap frame = Bitmap.createBitmap(getVideoWidth() > 0 ? getVideoWidth() : 640,
                getVideoHeight() > 0 ? getVideoHeight() : 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff6a1b9a);
        // Robolectric's getFrameAtTime() with no argument asks for time 1.
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
    }
}
