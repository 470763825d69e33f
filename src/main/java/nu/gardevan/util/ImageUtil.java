/*
 * Loads an image file as a downsampled Bitmap turned upright. getImageFileOrientation reads the
 * EXIF orientation tag as degrees. Both getSampledBitmap overloads call it, read the file's
 * dimensions with a bounds-only decode, and pick a sample size from the requested size. They then
 * decode the file again and rotate the result with a Matrix.
 */
package nu.gardevan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;

import java.io.File;

public class ImageUtil {
	/**
	 * Maps the EXIF tag to 90, 180 or 270. Normal, missing or other values, and any exception
	 * while reading, all yield -1.
	 */
	public static int getImageFileOrientation(File imageFile) {
		int degreesRotated = -1;
		ExifInterface exif;
		
		try {
			exif = new ExifInterface(imageFile.getAbsolutePath());
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degreesRotated = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degreesRotated = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degreesRotated = 270;	
					break;
				default:
					degreesRotated = -1;
					break;
			}
		} catch (Exception e) { } 
		
		return degreesRotated;
	}
	
	public static Bitmap getSampledBitmap(File imageFile, int requestedWidth, int requestedHeight, int currentCameraId, boolean cameraWithoutOrientationMetaData) {
		BitmapFactory.Options options;
		int rotation;
		int originalWidth;
		int originalHeight;
		int widthRatio;
		int heightRatio;
		float widthScaling;
		float heightScaling;
		Bitmap unrotatedImage;
		Bitmap rotatedImage;
		Matrix rotationMatrix;
		 
		rotation = getImageFileOrientation(imageFile);
		
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		originalWidth = options.outWidth;
		originalHeight = options.outHeight;
		
		// For camera captures, a missing tag defaults to 90 degrees; otherwise a missing tag means
		// no rotation.
		if (cameraWithoutOrientationMetaData) {
			if (rotation == 0) {
				if (options.outWidth > options.outHeight) {
					rotation = currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : -90;
				}
			}
			if (rotation == -1) {
				rotation = 90;
			}
		} else {
			if (rotation == -1) {
				rotation = 0;
			}
		}
		
		
		
		Logger.debug("rotation: " + rotation);
		
		// Example: a 4000x3000 file requested at 1000x1000 gives ratios 4 and 3, so inSampleSize 4
		// decodes about 1000x750, and a 90-degree turn yields 750x1000.
		widthRatio = Math.round((float) options.outWidth / (float) requestedWidth);
		heightRatio = Math.round((float) options.outHeight / (float) requestedHeight);
		
		options = new BitmapFactory.Options();
		// BitmapFactory treats a sample size below 1, such as when the image is smaller than
		// requested, as 1.
		options.inSampleSize = Math.max(widthRatio, heightRatio);
		unrotatedImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		
		// Relates the decoded size to the original, so the region passed to createBitmap below
		// covers the whole decoded bitmap.
		widthScaling = ((float) unrotatedImage.getWidth()) / originalWidth;
		heightScaling = ((float) unrotatedImage.getHeight()) / originalHeight;
		
		rotationMatrix = new Matrix();
		rotationMatrix.postRotate(rotation);
		
		// Filtering smooths the rotated pixels; with no rotation, a plain copy of the full area is
		// returned.
		rotatedImage = rotation != 0 ? Bitmap.createBitmap(unrotatedImage, 0, 0, (int) (originalWidth * widthScaling), (int) (originalHeight * heightScaling), rotationMatrix, true) :
									   Bitmap.createBitmap(unrotatedImage, 0, 0, (int) (originalWidth * widthScaling), (int) (originalHeight * heightScaling));
		
		return rotatedImage;
	}
	
	public static Bitmap getSampledBitmap(File imageFile, int requestedWidth, int requestedHeight) {
		BitmapFactory.Options options;
		int rotation;
		int widthRatio;
		int heightRatio;
		Bitmap bitmap;
		Matrix rotationMatrix;
		
		rotation = getImageFileOrientation(imageFile);
		
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		
		Logger.debug("rotation: " + rotation);
		
		widthRatio = Math.round((float) options.outWidth / (float) requestedWidth);
		heightRatio = Math.round((float) options.outHeight / (float) requestedHeight);
		options.inSampleSize = Math.max(widthRatio, heightRatio);
		// The options still carry the bounds-only flag from the first decode, which must be
		// cleared or no bitmap is returned.
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		
		rotationMatrix = new Matrix();
		rotationMatrix.postRotate(rotation);
		
		// -1 means no rotation information, so only rotate for a real angle
		if (rotation > 0) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
		}
		
		return bitmap;
	}
}
