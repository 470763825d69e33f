// Stand-in for the camera hardware (android.hardware.Camera): supported video sizes, lock, and a 4-argument takePicture that delivers a JPEG.
package device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;

@Implements(Camera.class)
public class FakeCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("video-size-values") == null) {
            parameters.set("video-size-values", "1280x720,720x480,640x480,320x240");
            parameters.set("video-size", "640x480");
            parameters.set("flash-mode-values", "off,auto,on");
            parameters.set("flash-mode", "off");
        }
        return parameters;
    }

    @Implementation
    protected void lock() {
        reconnect();
    }

    /**
     * Unlike a real camera, where a picture can only be taken while the preview runs, this stub
     * never checks for a running preview. It stops the preview anyway and posts the callbacks with
     * a one-colour JPEG at the parameters' picture size.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        final byte[] data = Device.jpeg(size.width, size.height, new Color(0x15, 0x65, 0xc0));
        // A camera stops its preview to take the picture and answers later on the main thread.
        stopPreview();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, camera);
                if (postview != null) postview.onPictureTaken(null, camera);
                if (jpeg != null) jpeg.onPictureTaken(data, camera);
            }
        });
    }
}
