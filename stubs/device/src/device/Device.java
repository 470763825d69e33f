// Stand-in for the device itself: cameras, camcorder profile and gallery, installed into a Robolectric run.
package device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Device {

    /** What a gallery hands back for the one picture it holds. */
    public static final Uri PICKED_IMAGE = Uri.parse("content://media/external/images/media/1");

    /** Call once per test (and at start) after the application is created. */
    public static void install(Context context) {
        PackageManager pm = context.getPackageManager();
        Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480,
                        MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));

        File picture = new File(context.getCacheDir(), "gallery/IMG_0001.jpg");
        picture.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(picture);
            out.write(jpeg(1024, 768, new Color(0x2e, 0x7d, 0x32)));
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        FakeMediaStore store = new FakeMediaStore(picture);
        ProviderInfo info = new ProviderInfo();
        info.authority = PICKED_IMAGE.getAuthority();
        store.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(info.authority, store);
    }

    /** The result data a gallery returns for ACTION_GET_CONTENT / ACTION_PICK (its getData() is PICKED_IMAGE). */
    public static Intent pickedImage() {
        return new Intent().setData(PICKED_IMAGE);
    }

    /** A real JPEG of one colour (written with ImageIO so it decodes in both graphics modes). */
    static byte[] jpeg(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
