/*
 * Runs a square photo screen: a live camera preview or a gallery pick feeds setPicture, which
 * scales the image, crops it to a square and makes a 200 by 200 thumbnail, and the confirm tab
 * then either returns the thumbnail file to the caller (toolMode extra) or opens a share form. The
 * share form's submit uploads photo and thumbnail, then optionally shares to Facebook through the
 * server and to Twitter by intent. Cameras are opened through a static instance field set in
 * onResume, so addPreview must not run before the first onResume. Preview views are dropped in
 * onPause and re-added in onResume. thumb and croppedBitmap must be set by setPicture before
 * accept or submit reads them.
 */
package com.weldetra.activity.photocapture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.ui.CameraPreview;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;
import com.weldetra.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import nu.gardevan.util.ImageUtil;
import nu.gardevan.util.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoCaptureActivity extends Activity {

    /**
     * Request code for the gallery pick; onActivityResult tells it apart from SPOT_REQUEST (3),
     * whose result carries the spotLocation and spotName extras.
     */
    private static int GALLERY_REQUEST = 1;
    public static final int SPOT_REQUEST = 3;

    private ImageView iconCamera;
    private ImageView iconFlash;
    private ImageView iconGrid;

    /**
     * Returns the activity last resumed; it stays null until the first onResume stores it, and
     * getCameraInstance depends on that.
     */
    private static PhotoCaptureActivity getInstance() {
		return instance;
	}

	private static PhotoCaptureActivity instance;
    private ImageView imageView;
    private ImageView gridOverlay;

    private View iconHolder;
    private View tabSources;
    private View tabConfirm;
    private View captureView;
    private View header;

    /**
     * Source image of the current picture; setPicture marks it deleteOnExit.
     */
    private File file;
    /**
     * 200 by 200 version of croppedBitmap, written as the thumbnail file in toolMode and on
     * submit.
     */
    private Bitmap thumb;
    /**
     * Square crop of the scaled picture, uploaded as the full photo by submit.
     */
    private Bitmap croppedBitmap;

    private Camera mCamera;
    private CameraPreview mPreview;
    private FrameLayout preview;

    private AQuery aq;

    private ProgressDialog progressBar;
    private ShareForm shareForm;
    private TextView inputInfo;

    private String spotLocation;
    private String spotName;
    private View mask;
	private View border;
	private View previewHolder;


    /**
     * Opens camera id only on API 9+ where the front-camera feature exists; otherwise
     * Camera.open() takes the default back camera and id is ignored, so toggling currentCamera
     * then reopens that same camera. Any failure to open, such as a camera held by another app, is
     * logged and yields null.
     */
    public Camera getCameraInstance(int id) {
        Camera c = null;

        try {

            if(Build.VERSION.SDK_INT >= 9 && getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                c = Camera.open(id);
            }
            else {
                c = Camera.open();
            }

        }catch (Exception e){
            Logger.debug("Camera error: " + e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Index of the camera to open, flipped between 0 and 1 by the camera icon; a non-zero value
     * also makes setPicture rotate a camera shot by 180 degrees.
     */
    private int currentCamera = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SwitchApplication.GATracker.sendView("screen_photo_camera");

        setContentView(R.layout.activity_photocapture);

        FontManager.overrideFonts(this, findViewById(R.id.main));

        preview = (FrameLayout) findViewById(R.id.photocapture_camera_preview);
        previewHolder = findViewById(R.id.photocapture_view);
        imageView = (ImageView) findViewById(R.id.photocapture_picture);
        mask = findViewById(R.id.mask);
        border = findViewById(R.id.border);
        header = findViewById(R.id.header);

		iconCamera = (ImageView) findViewById(R.id.photocapture_icon_camera);
		iconCamera.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v){
				// Switches between camera 0 and 1 and reopens the preview; addPreview removes the
				// old preview view first.
				currentCamera = currentCamera == 0 ? 1 : 0;
				addPreview();
			}
	    });
		
		iconFlash = (ImageView) findViewById(R.id.photocapture_icon_flash);
		iconFlash.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				toggleFlashMode();
			}
		});

        gridOverlay = (ImageView) findViewById(R.id.photocapture_grid);

        iconGrid = (ImageView) findViewById(R.id.photocapture_icon_grid);
		iconGrid.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
                gridOverlay.setVisibility(gridOverlay.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
		});

        // Runs after the first layout, when widths are known: the mask's top margin becomes the
        // holder's top plus the preview width, so only a square as wide as the preview stays
        // uncovered, and border, picture and grid get a height equal to the holder width to match
        // that square. The listener removes itself first so the relayouts these changes cause
        // don't run it again.
        mask.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Utils.removeLayoutListener(mask, this);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mask.getLayoutParams();
                layoutParams.topMargin = previewHolder.getTop() + preview.getWidth();
                mask.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) border.getLayoutParams();
                layoutParams.height = previewHolder.getWidth();
                border.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.height = previewHolder.getWidth();
                imageView.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) gridOverlay.getLayoutParams();
                layoutParams.height = previewHolder.getWidth();
                gridOverlay.setLayoutParams(layoutParams);
            }
        });

        inputInfo = (TextView) findViewById(R.id.input_info);
        inputInfo.setVisibility(View.GONE);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        aq = new AQuery(this);

		mPicture = new Camera.PictureCallback() {

		    @Override
		    public void onPictureTaken(byte[] data, Camera camera) {
		        // JPEG callback for capturePicture: the raw bytes go to a new media file, and
		        // setPicture reads them back from that file with fromCamera true so the
		        // front-camera rotation applies. With no output file, nothing is shown.
		        File pictureFile = UrlUtil.getOutputMediaFile(UrlUtil.MEDIA_TYPE_IMAGE);
		        if (pictureFile == null){
		            return;
		        } 

		        try {
		            FileOutputStream fos = new FileOutputStream(pictureFile);
		            fos.write(data);
		            fos.close();
		            Logger.debug("Picture taken " + pictureFile.getAbsolutePath());
		        } catch (FileNotFoundException e) {
		        	Logger.debug("File not found: " + e.getMessage());
		        } catch (IOException e) {
		        	Logger.debug("Error accessing file: " + e.getMessage());
		        }
		        setPicture(pictureFile, true);
		    }
		};
    }

    private Camera.PictureCallback mPicture;

	@Override
	public void onResume(){
		super.onResume();
		// Stored before addPreview below, because getCameraInstance reads it through getInstance.
		instance = this;
		
		// iconHolder is only set after the first onResume, so the views are set up once
		if(iconHolder == null){
			addPreview();
			
			findViewById(R.id.photocapture_button_capture).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v){
					capturePicture();
				}
			});
			
			findViewById(R.id.photocapture_button_gallery).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v){
					loadFromGallery();
				}
			});
			
			findViewById(R.id.photocapture_button_retake).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v){
					retake();
				}
			});
			
			findViewById(R.id.photocapture_button_accept).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v){
					setResult();
				}
			});

            findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					ViewPropertyAnimator.animate(iconHolder).alpha(100).setDuration(0).start();
					inputInfo.setVisibility(View.GONE);
					shareForm.hide();
                    addPreview();
                    retake();
                }
            });
			
			iconHolder = findViewById(R.id.photocapture_icons);

			tabSources = findViewById(R.id.radiogroupSources);
			tabConfirm = findViewById(R.id.radiogroupConfirm);

			captureView = findViewById(R.id.photocapture_view);

            findViewById(R.id.btn_close).setVisibility(View.GONE);

			shareForm = new ShareForm(this, findViewById(R.id.photocapture_share_form));
		} else if (mPreview == null) {
			addPreview();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Removing the preview releases its camera while the screen is away; onResume adds it again.
		if (preview.getChildCount() > 0) {
			preview.removeAllViews();
			mPreview = null;
		}
	}
	
	private void retake(){
		// Taking a picture stopped the camera's preview; the next picture needs it running.
		if (mCamera != null) {
			mCamera.startPreview();
		}
		// Shows the capture and gallery buttons again and clears the shown picture; thumb and
		// croppedBitmap keep their values until the next setPicture.
		tabSources.setVisibility(View.VISIBLE);
		tabConfirm.setVisibility(View.INVISIBLE);
		imageView.setImageBitmap(null);

        findViewById(R.id.btn_close).setVisibility(View.GONE);
	}
	
	private void toggleFlashMode(){
		// Cycles off, auto, on and back to off, and swaps the icon to show the new mode; a null
		// mode or any other mode leaves the parameters unchanged, though they are still written
		// back.
		Camera.Parameters parameters = mCamera.getParameters();

		String flashMode = parameters.getFlashMode();

		if (flashMode != null) {
			if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
				iconFlash.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.photocapture_icon_flash_auto));
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			} else if(flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)){
				iconFlash.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.photocapture_icon_flash_on));
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			} else if(flashMode.equals(Camera.Parameters.FLASH_MODE_ON)){
				iconFlash.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.photocapture_icon_flash_off));
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
		}
		
		iconFlash.invalidate();
		
		mCamera.setParameters(parameters);
	}
	
	private void addPreview(){
		// Clears the old preview view before opening the next camera, so only one CameraPreview is
		// attached.
		preview.removeAllViews();

		// create camera instance
		mCamera = getCameraInstance(currentCamera);

		// create preview (here) and show it
		mPreview = new CameraPreview(this, mCamera);
		preview.addView(mPreview);
	}
	
	private void capturePicture(){
		// Passes only the JPEG callback; the shutter, raw and postview callbacks are null.
		mCamera.takePicture(null, null, null, mPicture);
	}
	
	
	private void loadFromGallery(){

		// Any app offering images may answer; onActivityResult turns the returned content URI into
		// a file path.
		Intent	 i = new Intent(Intent.ACTION_GET_CONTENT);
	    i.setType("image/*");
		startActivityForResult(i, GALLERY_REQUEST);
	}

	/**
	 * Loads file scaled, crops it to a square, builds the thumbnail, then swaps the source tab for
	 * the confirm tab. fromCamera and currentCamera are also handed to ImageUtil.getSampledBitmap.
	 */
	public void setPicture(File file, Boolean fromCamera){
		
		this.file = file;

		// A bounds-only decode reads the width and height without allocating pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds  = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(),options);

		// s scales the shorter side to 1280, and the equal case follows the same rule. For a 3264
		// by 2448 shot, s = 1280 / 2448 ≈ 0.523, which gives a 1706 by 1280 target.
		float s = 1;
		if(options.outWidth > options.outHeight){
			s = 1280f / options.outHeight;
		} else if(options.outWidth < options.outHeight){
			s = 1280f / options.outWidth;	
		} else {
			s = 1280f / options.outHeight;
		}
		int ratio = (int) ((float) options.outWidth / (float) options.outHeight);

        int screenWidth = (int) (options.outWidth * s);
        int screenHeight =  (int) (options.outHeight * s);

        Bitmap bitmap = ImageUtil.getSampledBitmap(file, screenWidth, screenHeight, currentCamera, fromCamera);

        int left = 0;
        int top = 0;
        int size;
        int height;

        // square crop: centred horizontally, taken from the top vertically
        if(bitmap.getWidth() > bitmap.getHeight()) {
            // Landscape, e.g. 1706 by 1280: size is 1280 and left = (1706 - 1280) / 2 = 213.
            size = bitmap.getHeight();
            left = (bitmap.getWidth() - size) / 2;
            height = size;
        } else if(bitmap.getWidth() < bitmap.getHeight()) {
            // Portrait, e.g. 1280 by 1706: the top 1280 by 1280 pixels are kept, with left and top
            // both 0.
            size = bitmap.getWidth();
            height = size;
        } else {
            size = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        // A front-facing shot (camera other than 0) is turned 180 degrees. The negative scales
        // shrink the square to 200 by 200 (-200 / 1280 = -0.15625 per axis) and flip both axes at
        // once. croppedBitmap itself stays unturned; only the thumbnail and the displayed copy are
        // flipped.
        if(fromCamera && currentCamera != 0) {
            croppedBitmap = Bitmap.createBitmap(bitmap, left, top, size, height);

            Matrix m = new Matrix();
            float scaleW = -200f / croppedBitmap.getWidth();
            float scaleH = -200f / croppedBitmap.getHeight();
            m.postScale(scaleW, scaleH);

            thumb = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), m, true);

            Matrix flipMatrix = new Matrix();
            flipMatrix.postScale(-1,-1);

            // The crop is square, so its width serves as both dimensions.
            Bitmap flippedBitmap = Bitmap.createBitmap(croppedBitmap,0,0,croppedBitmap.getWidth(),croppedBitmap.getWidth(), flipMatrix, true);

            imageView.setImageBitmap(flippedBitmap);
        } else {
            croppedBitmap = Bitmap.createBitmap(bitmap, left, top, size, height);

            Matrix m = new Matrix();
            // Shrinks the square crop to 200 by 200, e.g. 200 / 1280 = 0.15625 on each axis.
            float scaleW = 200f / croppedBitmap.getWidth();
            float scaleH = 200f /croppedBitmap.getHeight();
            m.postScale(scaleW, scaleH);

            thumb = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), m, true);

            imageView.setImageBitmap(croppedBitmap);
        }

		// Only requests deletion of the source file when the VM exits; the file stays on disk
		// meanwhile, gallery picks included.
		file.deleteOnExit();
		
		tabSources.setVisibility(View.INVISIBLE);
		tabConfirm.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for both request codes.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == GALLERY_REQUEST) {
				Uri uri = data.getData();
			    // The DATA column holds the file path behind a media store URI.
			    String[] projection = { MediaStore.Video.Media.DATA };

			    // A document or cloud provider may answer no cursor, no row or no path.
			    String filePath = null;
			    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			    if (cursor != null) {
			        int column = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			        if (column >= 0 && cursor.moveToFirst()) {
			            filePath = cursor.getString(column);
			        }
			        cursor.close();
			    }
			    if (filePath == null) {
			        Toast.makeText(getApplicationContext(), getString(R.string.toast_error_try_again), 1000).show();
			        return;
			    }

                File file = new File(filePath);

				setPicture(file, false);
			} else if(requestCode == SPOT_REQUEST) {
                spotLocation = data.getStringExtra("spotLocation");
                spotName = data.getStringExtra("spotName");

                ((TextView)findViewById(R.id.photocapture_share_location_label)).setText(spotName);

				// Fades the camera icons out and slides the label input in. The input is first
				// hidden and moved 50 pixels down at once, then after 250 ms it moves back up and
				// fades in over 500 ms, while the share form opens.
				ViewPropertyAnimator.animate(iconHolder).alpha(0).setDuration(500).start();

				inputInfo.setVisibility(View.VISIBLE);
				ViewPropertyAnimator.animate(inputInfo).alpha(0).setStartDelay(0).setDuration(0).start();
				ViewPropertyAnimator.animate(inputInfo).translationYBy(50).setStartDelay(0).setDuration(0).start();

				ViewPropertyAnimator.animate(inputInfo).translationYBy(-50).setStartDelay(250).setDuration(500).start();
				ViewPropertyAnimator.animate(inputInfo).alpha(100).setStartDelay(250).setDuration(500).start();

                shareForm.show();
            }
		}
	}
	/**
	 * Handles accept on the confirm tab, and removes the camera preview in both cases. With the
	 * toolMode extra, the thumbnail file goes straight back to the caller. Otherwise the share
	 * form opens with the same label animation as after a spot pick, and the close button is
	 * shown.
	 */
	private void setResult(){
        preview.removeAllViews();
		if(getIntent().getBooleanExtra("toolMode", false)){
			processActivityResult();
		} else {
			ViewPropertyAnimator.animate(iconHolder).alpha(0).setDuration(500).start();

			inputInfo.setVisibility(View.VISIBLE);
			ViewPropertyAnimator.animate(inputInfo).alpha(0).setStartDelay(0).setDuration(0).start();
			ViewPropertyAnimator.animate(inputInfo).translationYBy(50).setStartDelay(0).setDuration(0).start();

            ViewPropertyAnimator.animate(inputInfo).translationYBy(-50).setStartDelay(250).setDuration(500).start();
            ViewPropertyAnimator.animate(inputInfo).alpha(100).setStartDelay(250).setDuration(500).start();

            shareForm.show();

            findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
		}
	}
	
	private void processActivityResult(){
		int maxWidth = getIntent().getIntExtra("width", 200);
		int maxHeight = getIntent().getIntExtra("height", 200);
        // Writes thumb as JPEG at quality 70. out is non-null once the stream has opened, and that
        // alone selects RESULT_OK with the path under the file extra. If the file cannot be
        // opened, the caller gets RESULT_CANCELED, and the activity finishes either way.
        File output = UrlUtil.getOutputMediaFile(UrlUtil.MEDIA_TYPE_IMAGE_THUMB);

        FileOutputStream out = null;
		try {
			out = new FileOutputStream(output);
	
			thumb.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.close();
		} catch (Exception e) {
            e.printStackTrace();
		}

		if(out != null){
			Intent intent = new Intent();
			intent.putExtra("file", output.getAbsolutePath());
            setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, new Intent());
		}
		finish();
	}

	/**
	 * Uploads the current picture, then shares as chosen. thumb and croppedBitmap are first
	 * written to fresh files as JPEG at quality 70, and the photo and thumb entries are added only
	 * for files that exist afterwards.
	 */
	public void submit(final boolean facebook, final boolean twitter) {
		int maxWidth = getIntent().getIntExtra("width", 200);
		int maxHeight = getIntent().getIntExtra("height", 200);
        File output = UrlUtil.getOutputMediaFile(UrlUtil.MEDIA_TYPE_IMAGE_THUMB);

        try {
            FileOutputStream out = new FileOutputStream(output);
            thumb.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.close();
        } catch (Exception e) {}

        File photoFile = UrlUtil.getOutputMediaFile(UrlUtil.MEDIA_TYPE_IMAGE);

        try {
            FileOutputStream out = new FileOutputStream(photoFile);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.close();
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }

        Map<String, Object> params = new HashMap<String, Object>();

        // label is the text typed into inputInfo; geoLocation is sent only after a spot was picked
        // and not cleared.
        params.put("label", inputInfo.getText().toString());

        if(spotLocation != null){
            params.put("geoLocation", spotLocation);
        }

        if(photoFile.exists()){
            params.put("photo", photoFile);
        }

        if(output.exists()){
            params.put("thumb", output);
        }

        // Cancelable, so the user can dismiss it. Each path through the callbacks also dismisses
        // it: a failed upload does so directly, and every other path does so in doneSubmit.
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(true);
        progressBar.setMessage(getString(R.string.progress_sending));
        progressBar.show();
        aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("photo"), params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status){

                // A failed upload (no result) shows the error and keeps the form. Otherwise sharing
                // continues from here: first Facebook through the server, then the Twitter intent in
                // doneSubmit().
                if(object == null) {
                    progressBar.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_error_try_again), 1000).show();
                } else if(!facebook && !twitter) {
                    doneSubmit(twitter);
                } else {
                    // Counted as one share event whenever Facebook or Twitter was ticked, before
                    // either share runs.
                    SwitchApplication.GATracker.sendEvent("app_interaction", "share", "photo_share", 0l);

                    // Builds the body {"socialShare": {"language": ..., "facebook":
                    // {"accessToken": ...}}} for the photo/share call.
                    JSONObject socialShare = new JSONObject();

                    try {
                        socialShare.put("language", getString(R.string.shareLanguage));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(facebook) {
                        try {
                            JSONObject facebookAccount = new JSONObject();
                            facebookAccount.put("accessToken", SwitchApplication.getFacebookToken());
                            socialShare.put("facebook", facebookAccount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        StringEntity entity = null;
                        JSONObject json = new JSONObject();

                        try {
                            json.put("socialShare", socialShare);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            entity = new StringEntity(json.toString());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // If the body could not be built, Facebook is skipped and the flow goes on
                        // to Twitter.
                        if(entity != null) {
                            Map<String, Object> params = new HashMap<String, Object>();
                            // With the %entity key, AQuery posts the StringEntity as the request
                            // body instead of as form fields.
                            params.put("%entity", entity);

                            AjaxCallback<String> cb = new AjaxCallback<String>() {
                                @Override
                                public void callback(String url, String object, AjaxStatus status) {
                                    // Only a 200 counts as shared; any other code, a negative one
                                    // for a network error included, shows the error toast.
                                    if(status.getCode() == 200){
                                        Toast.makeText(getApplicationContext(), "Photo shared", 1000).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Error. Try again.", 1000).show();
                                    }

                                    doneSubmit(twitter);
                                }
                            };

                            cb.url(UrlUtil.getAbsoluteUrl("photo/share")).type(String.class);
                            cb.auth(SwitchApplication.getBasicAuth());
                            cb.params(params);
                            cb.header("Content-Type", "application/json");

                            aq.ajax(cb);
                        } else {
                            doneSubmit(twitter);
                        }
                    } else {
                        doneSubmit(twitter);
                    }
                }
            }
        });
	}

    /**
     * Tries the Twitter app's compose screen by explicit class. If starting it throws, a view
     * intent for the mobile compose page is started instead, carrying the same text extra.
     */
    private void shareTwitter() {
        String message = getString(R.string.twitter_message_photo);

        try {
            Intent tweetIntent = new Intent(android.content.Intent.ACTION_SEND);
            tweetIntent.setClassName("com.twitter.android",
                    "com.twitter.android.PostActivity");
            tweetIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    message);
            startActivity(tweetIntent);
        } catch (Exception e) {
            // If Twitter is not installed, use the Web Intent.
            Intent tweetIntent = new Intent();
            tweetIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    message);
            tweetIntent.setAction(Intent.ACTION_VIEW);
            tweetIntent.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));
            startActivity(tweetIntent);
        }
    }

    /**
     * Last step of every path after a successful upload: it closes the progress dialog, opens
     * Twitter if that was chosen and finishes the activity, so the Twitter screen starts on top as
     * this one closes.
     */
    private void doneSubmit(boolean twitter) {
        progressBar.dismiss();
        if(twitter) {
            shareTwitter();
        }
        finish();
    }

    /**
     * Forgets the picked spot so the next submit sends no geoLocation, and puts the prompt back
     * into the location label.
     */
    public void clearSpotLocation() {
        spotLocation = null;
        spotName = null;
        ((TextView)findViewById(R.id.photocapture_share_location_label)).setText(getString(R.string.photo_where_is_this_place));
    }
}
