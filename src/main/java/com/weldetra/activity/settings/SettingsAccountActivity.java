/*
 * Account settings screen that loads the user's profile and saves profile and password changes to
 * the same user/profile endpoint with basic auth. On creation a non-cancellable progress dialog
 * covers the screen until the profile GET returns and fills the form and avatar. Tapping the
 * avatar opens PhotoCaptureActivity in tool mode at 200 by 200, and the returned file becomes the
 * pending avatar. saveAccount and savePassword take a View, matching click handlers named in the
 * layout. A successful password change re-stores the app's credentials, so later basic-auth
 * requests use the new password.
 */
package com.weldetra.activity.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.photocapture.PhotoCaptureActivity;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class SettingsAccountActivity extends Activity{

	private AQuery aq;
	private ImageView imageAvatar;
	private Button btnSaveAccount;
	/**
	 * Form fields bound in onCreate and read as text by the two save methods.
	 */
	private TextView 
		inputName,
		inputEmail,
		inputCity,
		inputState,
		inputCountry,
		inputCurrentPassword,
		inputNewPassword,
		inputConfirmPassword;
	private Button btnSavePassword;
	private ProgressDialog progressBar;
	/**
	 * Null until a photo comes back from capture; once set, every saveAccount uploads it as
	 * "photo".
	 */
	private File fileAvatar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_account);
		FontManager.overrideFonts(this, this.findViewById(R.id.main) );
		imageAvatar = (ImageView) findViewById(R.id.avatar_image);
		inputName = (TextView) findViewById(R.id.settings_account_input_name);
		inputEmail = (TextView) findViewById(R.id.settings_account_input_email);
		inputCity = (TextView) findViewById(R.id.settings_account_input_city);
		inputState = (TextView) findViewById(R.id.settings_account_input_state);
		inputCountry = (TextView) findViewById(R.id.settings_account_input_country);
		inputCurrentPassword = (TextView) findViewById(R.id.settings_account_input_current_password);
		inputNewPassword = (TextView) findViewById(R.id.settings_account_input_new_password);
		inputConfirmPassword = (TextView) findViewById(R.id.settings_account_input_confirm_password);
		
		aq = new AQuery(findViewById(R.id.main));
		progressBar  = new ProgressDialog(this);
		// Not cancellable, so the user waits until the callback dismisses it; dismiss is reached
		// on both the error and success paths.
		progressBar.setCancelable(false);
		progressBar.setMessage("Loading...");
		progressBar.show();
		aq.auth(SwitchApplication.getBasicAuth())
			.ajax(UrlUtil.getAbsoluteUrl("user/profile"), JSONObject.class, new AjaxCallback<JSONObject>(){
            public void callback(String url, JSONObject object, AjaxStatus status) {
            	// Any code other than 200 counts as a failure, and the form keeps whatever the
            	// layout already shows.
            	if(status.getCode()!=200){
            		Toast.makeText(SettingsAccountActivity.this.getApplicationContext(), getString(R.string.toast_error_loading_data), 1000).show();
            	}else{
            		try{
            			// Only keys present in the response overwrite fields. An exception stops
            			// filling the remaining fields but still falls through to dismiss.
            			if(object.has("name")) inputName.setText(object.getString("name"));
            			if(object.has("email")) inputEmail.setText(object.getString("email"));
            			if(object.has("city")) inputCity.setText(object.getString("city"));
            			if(object.has("state")) inputState.setText(object.getString("state"));
            			if(object.has("country")) inputCountry.setText(object.getString("country"));
            			// "thumb" holds a media path that getAbsoluteMediaUrl turns into a full
            			// URL before AQuery loads it into the avatar.
            			if(object.has("thumb"))aq.id(imageAvatar).image(UrlUtil.getAbsoluteMediaUrl(object.getString("thumb")));
                  }catch(Exception e){
                  	e.printStackTrace();
                  }
            	}
            	progressBar.dismiss();
            }
        });
		//photo capture
		imageAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//open photocapture
				Intent intent = new Intent(SettingsAccountActivity.this, PhotoCaptureActivity.class);
				// Extras read by PhotoCaptureActivity. Request code 1 is not checked when the
				// result returns.
				intent.putExtra("toolMode", true);
				intent.putExtra("width", 200);
				intent.putExtra("height", 200);
				startActivityForResult(intent, 1);
			}
		});
	}
	/**
	 * An empty field is left out of the request rather than sent blank, so clearing a field in the
	 * form does not send an empty value.
	 */
	public void saveAccount(View v){
		HashMap<String, Object> vars = new HashMap<String, Object>();
		if(inputName.getText().length()>0)
    		vars.put("name", inputName.getText().toString());
    	if(inputEmail.getText().length()>0)
    		vars.put("email", inputEmail.getText().toString());
    	if(inputCity.getText().length()>0)
    		vars.put("city", inputCity.getText().toString());
    	if(inputState.getText().length()>0)
    		vars.put("state", inputState.getText().toString());
    	if(inputCountry.getText().length()>0)
    		vars.put("country", inputCountry.getText().toString());
    	if(fileAvatar!=null)
    		vars.put("photo", fileAvatar);
    	// Always added, so the parameter map always holds a binary value; AQuery sends parameters
    	// as a multipart upload when one is a File or byte array.
    	vars.put("dummy", new byte[]{0});
    	
    	// Each save builds a new dialog and replaces the field, which the callback then dismisses.
    	progressBar  = new ProgressDialog(this);
		progressBar.setCancelable(false);
		progressBar.setMessage("Saving...");
		progressBar.show();
    	aq.auth(SwitchApplication.getBasicAuth())
		.ajax(UrlUtil.getAbsoluteUrl("user/profile"), vars, String.class, new AjaxCallback<String>(){
			public void callback(String url, String object, AjaxStatus status) {
            	if(status.getCode()!=200){
            		Toast.makeText(SettingsAccountActivity.this.getApplicationContext(), getString(R.string.toast_error), 1000).show();
            	}else{
            		Toast.makeText(SettingsAccountActivity.this.getApplicationContext(), getString(R.string.toast_saved), 1000).show();            		
            	}
            	progressBar.dismiss();
			}
		});
	}
	/**
	 * Any request code with RESULT_OK is treated as a photo result. A cancelled capture keeps the
	 * previous avatar, and the new image is only shown locally until saveAccount uploads it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			fileAvatar = new File(data.getStringExtra("file"));
			aq.id(imageAvatar).image(fileAvatar.getAbsolutePath());
		}
	}
	
	public void savePassword(View v){
		// The current password is checked against the copy stored in SwitchApplication, with no
		// server call.
		if(inputCurrentPassword.getText().toString().equals(SwitchApplication.getUserPassword()))
			if(inputNewPassword.getText().length()>=4 && inputNewPassword.getText().toString().equals(inputConfirmPassword.getText().toString())){
				HashMap<String, Object> vars = new HashMap<String, Object>();
				vars.put("password", inputNewPassword.getText().toString());
				vars.put("dummy", new byte[]{0});
				aq.auth(SwitchApplication.getBasicAuth())
				.ajax(UrlUtil.getAbsoluteUrl("user/profile"), vars, String.class, new AjaxCallback<String>() {
					public void callback(String url, String object, AjaxStatus status){
						
						if (status.getCode() != 200) {
							Toast.makeText(SettingsAccountActivity.this.getApplicationContext(), getString(R.string.toast_error), 1000).show();
						} else {
							Toast.makeText(SettingsAccountActivity.this.getApplicationContext(), getString(R.string.toast_saved), 1000).show();
							// Keeps the stored email and user id and swaps in the new password. It
							// must run before the fields are cleared below, because it reads
							// inputNewPassword.
							SwitchApplication.setAuth(SwitchApplication.getUserEmail(), inputNewPassword.getText().toString(), SwitchApplication.getUserId());
							inputCurrentPassword.setText("");
							inputNewPassword.setText("");
							inputConfirmPassword.setText("");
						}
						progressBar.dismiss();
					};
				});
			}else
				Toast.makeText(this, getString(R.string.toast_password_dont_match), 1000).show();
		else
			Toast.makeText(this, getString(R.string.toast_invalid_password), 1000).show();
	}
	
	/**
	 * Back button handler; closes the screen without saving.
	 */
	public void back(View v){
		finish();
	}
}
