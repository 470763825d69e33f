/*
 * Builds server URLs by prefixing relative paths with the application's base URLs, and creates
 * timestamped files for captured images, thumbnails and videos. getOutputMediaFile prefers a
 * "Switch Guide App" folder under the public Pictures directory and uses a folder of the same name
 * in the app's cache directory when the public folder can't be created.
 */
package com.weldetra.util;

import android.os.Environment;

import com.weldetra.SwitchApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import nu.gardevan.util.Logger;

public class UrlUtil {

    public static String getAbsoluteUrl(String relative) {
        // Plain concatenation: "spot/rate" is appended as given, so any separator has to come from
        // BASE_URL.
        return SwitchApplication.BASE_URL + relative;
    }

    public static String getAbsoluteMediaUrl(String relative) {
        return SwitchApplication.BASE_MEDIA_URL + relative;
    }
    
    /**
     * Type codes accepted by getOutputMediaFile.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_IMAGE_THUMB = 3;
    

    /**
     * Create a File for saving an image or video
     */
    public static File getOutputMediaFile(int type){

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "Switch Guide App");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // mkdirs returns false when the public folder can't be created, and only then is the
            // cache folder used.
            if (! mediaStorageDir.mkdirs()){
            	
            	mediaStorageDir = new File(SwitchApplication.getInstance().getCacheDir(), "Switch Guide App");
            	Logger.debug("sdcard not found, saving in cache dir");
            	
            	if (! mediaStorageDir.exists()){
	                if (! mediaStorageDir.mkdirs()){
	                    Logger.debug("error creating cache dir");
	                    // Null comes back only when neither folder can be created; callers receive
	                    // it as the result.
	                    return null;
	                }
                }
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has one-second resolution, so two calls of the same type within one second
        // produce the same path, e.g. IMG_<timestamp>.jpg twice.
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".jpg");
        }
        else if (type == MEDIA_TYPE_IMAGE_THUMB){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + "_thumb.jpg");
        } 
        else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "VID_"+ timeStamp + ".mp4");
        }

        // A type other than the three codes also gives null.
        return mediaFile;
    }

}
