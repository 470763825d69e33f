/*
 * A collapsible intro-menu panel for signing up: it collects a username, email, password and
 * optional avatar, checks them locally, posts a new account, then fetches the profile with basic
 * auth and stores the credentials before handing over to the intro fragment's login. Header taps
 * ask IntroFragment to show this panel or reset the menu, and IntroFragment then drives open,
 * close and reset. The avatar comes from PhotoCaptureActivity, started from the fragment's
 * activity with request code 1. Its result has to be passed back through setImageResult, which
 * records the file that the next submit sends.
 */
package com.weldetra.fragments.intro.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.model.LatLng;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.photocapture.PhotoCaptureActivity;
import com.weldetra.fragments.intro.IntroFragment;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.gardevan.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends RelativeLayout implements IntroMenuItem{
	
	private RelativeLayout header,body,form;
	private IntroFragment introFragment;
	private EditText fieldUsername,fieldEmail,fieldPassword,fieldPasswordConfirm;
	private ImageView picturePreview;
	private Button btSubmit;
	private Button btPicture;
	private final AQuery aq;
	private File currentAvatarFile;
	private LocationManager locationManager;
	private ProgressDialog progressBar;
	
	/**
	 * Inflates the layout into this view itself and binds AQuery to it. init must run before the
	 * body is hidden, because init is what assigns the body field.
	 */
	public Register(Context context,IntroFragment introFragment) {
		super(context);
		this.introFragment = introFragment;
		inflate(context,R.layout.intro_menu_register,this);
		FontManager.overrideFonts(getContext(), this);
		aq = new AQuery(this);
		init();
		body.setVisibility(View.GONE);
	}
	
	private void init() {
		// form and body are looked up by the same id, so both fields refer to one view. The panel
		// therefore starts collapsed from this line and from the constructor.
		form = (RelativeLayout)findViewById(R.id.slider_body);
		form.setVisibility(View.GONE);
		header = (RelativeLayout)findViewById(R.id.slider_head);
		body = (RelativeLayout)findViewById(R.id.slider_body);
		btPicture = (Button)findViewById(R.id.intro_register_bt_picture);
		picturePreview = (ImageView)findViewById(R.id.intro_register_picture_preview);
		fieldUsername = (EditText)findViewById(R.id.intro_register_input_username);
		fieldEmail = (EditText)findViewById(R.id.intro_register_input_email);
		fieldPassword = (EditText)findViewById(R.id.intro_register_input_password);
		fieldPasswordConfirm = (EditText)findViewById(R.id.intro_register_input_passwordconfirm);
		btSubmit = (Button)findViewById(R.id.intro_register_submit);
		
		btPicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cameraIntent = new Intent(getContext(), PhotoCaptureActivity.class);
                // The extras ask the capture screen for a 200 by 200 picture in tool mode. The
                // result goes to the activity rather than to this view, so the path only reaches
                // the preview through setImageResult.
                cameraIntent.putExtra("toolMode", true);
                cameraIntent.putExtra("width", 200);
                cameraIntent.putExtra("height", 200);
                introFragment.getActivity().startActivityForResult(cameraIntent, 1);
            }
        });
		
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A gone body means the panel is collapsed, so a tap expands it through the
				// fragment. Otherwise the tap resets the whole menu.
				if(body.getVisibility()==View.GONE){
					introFragment.show(Register.this);
				}else{
					introFragment.reset();
				}
			}
		}) ;
		
		findViewById(R.id.intro_register_clear_username).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fieldUsername.setText("");
			}
		}) ;
		
		findViewById(R.id.intro_register_clear_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fieldEmail.setText("");
			}
		}) ;
		
		
		btSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit(){
		
		// Each check stops at the first failure with a toast, so at most one message is shown. A
		// name needs at least 2 characters.
		if(fieldUsername.getText().length()<2){
			Toast.makeText(getContext(), getContext().getString(R.string.toast_type_username), 1000).show();
			return;
		}
		if(fieldEmail.getText().length()<10||fieldEmail.getText().toString().indexOf("@")==-1||fieldEmail.getText().toString().indexOf(".")==-1){
			Toast.makeText(getContext(), getContext().getString(R.string.toast_type_email), 1000).show();
			return;
		}
		// The password needs at least 5 characters and must match the confirmation exactly,
		// compared as strings.
		if(fieldPassword.getText().length()<5){
			Toast.makeText(getContext(), getContext().getString(R.string.toast_type_password), 1000).show();
			return;
		}
		if(!fieldPassword.getText().toString().equals(fieldPasswordConfirm.getText().toString())){
			Toast.makeText(getContext(), getContext().getString(R.string.toast_confirm_password), 1000).show();
			return;
		}
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("name", fieldUsername.getText().toString());
		params.put("email", (fieldEmail.getText().toString()));
		params.put("password", (fieldPassword.getText().toString()));
		// The photo is null when no picture was chosen since this view was created.
		params.put("photo",currentAvatarFile);
		byte[] s = new byte[1];
		params.put("check",s);
		LatLng latlong;
		locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	 	Location lastKnownLocation = locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);
	 	if(lastKnownLocation==null){
	 		lastKnownLocation = new Location("dummy");
	 	}
	 	latlong = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
	 	Geocoder gcoder = new Geocoder(getContext());
		String city="";
		String state="";
		String country="";
		List<Address> addresses;
		try {
			// Reverse-geocodes the address held by SwitchApplication, asking for at most one
			// match. Any exception leaves city, state and country as empty strings. Address
			// getters can also return null, so null values may be sent.
			addresses = gcoder.getFromLocation(SwitchApplication.getUserAddress().getLatitude(), SwitchApplication.getUserAddress().getLongitude(), 1);
			if(addresses.size()>0){
				Address address = addresses.get(0);
				city = address.getLocality();
				state = address.getAdminArea();
				country = address.getCountryCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("city",city);
		params.put("state",state);
		params.put("country",country);
		
		// The dialog cannot be cancelled, so every path through the callbacks must dismiss it. On
		// the success path that happens in the nested profile callback, not here.
		progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(false);
        progressBar.setMessage(getContext().getString(R.string.com_facebook_loading));
        progressBar.show();
        aq.ajax(UrlUtil.getAbsoluteUrl("account"), params, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // Continues on 201 or on a negative status code. It then logs in with the typed
                // email and password against user/profile, so the account request has to finish
                // before this call.
                if(status.getCode()==201||status.getCode()<0){
                    BasicHandle basicHandle = new BasicHandle(fieldEmail.getText().toString(), fieldPassword.getText().toString());
                    aq.auth(basicHandle).ajax(UrlUtil.getAbsoluteUrl("user/profile"), JSONObject.class, new AjaxCallback<JSONObject>(){
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            progressBar.dismiss();
                            if(status.getCode()==200||status.getCode()<0){
                                try{
                                    // Stores the server's email, the typed password and the
                                    // numeric id. A missing key, or a null object, throws here and
                                    // ends in showError instead of login.
                                    SwitchApplication.setAuth(object.getString("email"),fieldPassword.getText().toString(),object.getInt("id"));
                                    SwitchApplication.GATracker.sendEvent("app_interaction", "login","register", 0L);
                                    introFragment.login();
                                }catch(Exception e){
                                    showError(object);
                                }
                            }else{
                                showError(object);
                            }
                        }
                    });
                }else{
                    progressBar.dismiss();
                    showError(object);
                }
                // This runs after the first response whatever its outcome. It only marks the
                // avatar file for deletion when the VM exits.
                if(currentAvatarFile!=null){
                    currentAvatarFile.deleteOnExit();
                }
            }
        });
		
	}
	
	/**
	 * Shows the first entry of the response's "messages" array. It falls back to the generic retry
	 * toast when the object is null, the key is absent, parsing fails or the message is empty.
	 */
	private void showError(JSONObject object){
        String message = null;
        if(object!=null&&object.has("messages")){
            try {
                message = ((JSONArray)object.get("messages")).get(0).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(message!=null&&message.length()>0){
            Toast.makeText(getContext(), message, 1000).show();
        }else{
            Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
        }
    }
	
	@Override
	public void open() {
		// Expands the form and swaps the header icon to its open state.
		body.setVisibility(View.VISIBLE);
		SwitchApplication.GATracker.sendView("screen_register");
		ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 1.0f);
		ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 1.0f);
		findViewById(R.id.head_image_open).setVisibility(View.VISIBLE);
		findViewById(R.id.head_image_closed).setVisibility(View.GONE);;
	}
	
	@Override
	public void close() {
		// Collapses the form but leaves the panel's own visibility unchanged.
		body.setVisibility(View.GONE);
		ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 0.5f);
		ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 0.5f);
		findViewById(R.id.head_text).invalidate();
		findViewById(R.id.head_image_open).setVisibility(View.GONE);
		findViewById(R.id.head_image_closed).setVisibility(View.VISIBLE);
	}


	@Override
	public void reset() {
		// Unlike close, this also makes the whole panel visible again, because the fragment may
		// have hidden it while another item was open.
		body.setVisibility(View.GONE);
		this.setVisibility(View.VISIBLE);
		ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 1.0f);
		ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 1.0f);
		findViewById(R.id.head_text).invalidate();
		findViewById(R.id.head_image_open).setVisibility(View.VISIBLE);
		findViewById(R.id.head_image_closed).setVisibility(View.GONE);;
		
	}

	/**
	 * Loads the preview from the given path and keeps the file for the next submit. A later call
	 * replaces the earlier choice.
	 */
	public void setImageResult(String file) {
        aq.id(picturePreview).image(file);
        currentAvatarFile = new File(file);
        Logger.debug("file result received: " + file);
    }
	
}
