package com.weldetra.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weldetra.R;
import com.weldetra.util.FontManager;

/**
 * Entry to the account and social settings. When SettingsSocialActivity closes through back or
 * save it sets finishing, and this screen closes too.
 */
public class SettingsActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		FontManager.overrideFonts(this, this.findViewById(R.id.main) );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(SettingsSocialActivity.finishing){
			SettingsSocialActivity.finishing=false;
			finish();
		}
	}
	
	public void account(View v){
		startActivity(new Intent(this, SettingsAccountActivity.class));
	}
	
	public void social(View v){
		startActivity(new Intent(this, SettingsSocialActivity.class));
	}
}
