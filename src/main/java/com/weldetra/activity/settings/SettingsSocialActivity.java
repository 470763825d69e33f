/*
 * Screen for connecting or disconnecting Facebook and Twitter, with each label showing connected
 * or offline based on the tokens stored in SwitchApplication. Twitter login opens the OAuth page
 * from a background thread. The redirect to TWITTER_CALLBACK arrives in onNewIntent, which
 * completes authentication off the UI thread and updates the label on it. Facebook uses an AQuery
 * FacebookHandle with SSO; the SSO activity result is forwarded to the handle, and the token is
 * stored once a graph "me" request completes. The static finishing flag lets save and back close
 * the screen and also the next instance of this activity that resumes.
 */
package com.weldetra.activity.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.util.FontManager;

import nu.gardevan.util.TwitterAPI;

import org.json.JSONObject;

import twitter4j.TwitterException;

public class SettingsSocialActivity extends Activity{
	/**
	 * Static, so it is shared by every instance of this activity; onResume resets it before
	 * finishing, so it takes effect only once.
	 */
	public static boolean finishing = false;
	/**
	 * Request code for the Facebook SSO activity, matched in onActivityResult.
	 */
	private final int ACTIVITY_SSO = 1000;
    private AQuery aq;
    private FacebookHandle handle;
    private ProgressDialog progressBar;
    private TextView labelFacebook;
    private TextView labelTwitter;
    /**
     * Callback URI given to TwitterAPI; the OAuth redirect reaches this activity as the data of
     * onNewIntent.
     */
    private static final String TWITTER_CALLBACK = "weldetra://twitter-callback";
    private TwitterAPI twitter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_social);
		FontManager.overrideFonts(this, this.findViewById(R.id.main) );
		labelFacebook = (TextView) findViewById(R.id.settings_social_label_facebook);
		labelTwitter = (TextView) findViewById(R.id.settings_social_label_twitter);
		
		// Labels reflect only whether a token is stored locally; nothing is checked with the
		// services here.
		if(SwitchApplication.getFacebookToken()!=null)
			labelFacebook.setText(getString(R.string.connected));
		else
			labelFacebook.setText(getString(R.string.offline));
		if(SwitchApplication.getTwitterTokens()!=null)
			labelTwitter.setText(getString(R.string.connected));
		else
			labelTwitter.setText(getString(R.string.offline));
		
		aq = new AQuery(this);    
		twitter = new TwitterAPI(this, TWITTER_CALLBACK);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(finishing){
			finishing=false;
			finish();
		}
	}
	
	private void setTwitterOn(){
		labelTwitter.setText(getString(R.string.connected));
	}
	private void setTwitterOff(){
		labelTwitter.setText(getString(R.string.offline));
	}
	
	public void twitterClick(View v){
		if(SwitchApplication.getTwitterTokens()==null){
			// request token and browser to the authentication page; the callback comes back in onNewIntent
			new Thread(){
				public void run(){
					try{
						twitter.openOAuthTwitterService();
					}catch(TwitterException e){
						e.printStackTrace();
					}
				}
			}.start();
		}else{
			// Logout and the label change both happen immediately on the UI thread.
			twitter.doLogout();
			setTwitterOff();
		}
	}
	
	@Override
	protected void onNewIntent(final Intent intent){
		super.onNewIntent(intent);
		new Thread(){
			public void run(){
				try{
					// The label changes only when autenticarOnResume returns true. runOnUiThread
					// is needed because views may only be touched on the UI thread.
					if(twitter.autenticarOnResume(intent.getData()))
						runOnUiThread(new Runnable(){
							public void run(){
								setTwitterOn();
							}
						});
				}catch(TwitterException e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public void facebookClick(View v){
		if(SwitchApplication.getFacebookToken()==null){
			signInWithFacebook();
		}else{
			//disable facebook
			SwitchApplication.setFacebookToken(null);
			turnFacebookOff();
			// When isFacebookConnect is true, turning Facebook off also logs out of the app and
			// ends the process with System.exit(0).
			if(SwitchApplication.isFacebookConnect()){
				SwitchApplication.logout();
				System.exit(0);
				finish();
			}
		}
	}
	
	private void signInWithFacebook(){
        // Permission scopes requested from Facebook for this handle.
        handle = new FacebookHandle(this, getString(R.string.app_id), "email,user_location,publish_stream,publish_checkins");
        // Starts SSO under ACTIVITY_SSO; the result comes back through onActivityResult, which
        // passes it to this handle.
        handle.sso(ACTIVITY_SSO);
        String url = SwitchApplication.GRAPH_URL + "me";
        // When the graph "me" request completes, the callback stores the handle's token and marks
        // Facebook as connected.
        aq.auth(handle).progress(R.id.progress).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
               SwitchApplication.setFacebookToken(handle.getToken());
               turnFacebookOn();
            }

        });        
    }
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case ACTIVITY_SSO:

                // handle is null unless signInWithFacebook ran in this instance, so a stray SSO
                // result is ignored.
                if(handle != null){
                    handle.onActivityResult(requestCode, resultCode, data);
                }

                break;
        }

    }
	
	private void turnFacebookOn() {
		labelFacebook.setText(getString(R.string.connected));
		labelFacebook.invalidate();
	}
	private void turnFacebookOff() {
		labelFacebook.setText(getString(R.string.offline));
		labelFacebook.invalidate();
	}
	/**
	 * Both save and back set the shared flag before finishing, so the next instance of this
	 * activity that resumes finishes too.
	 */
	public void saveAccount(View v){
		finishing = true;
		finish();
	}
	public void back(View v){
		finishing = true;
		finish();
	}
	
	
}
