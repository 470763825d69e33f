package nu.gardevan.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldetra.SwitchApplication;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Wraps the Twitter OAuth browser flow, keeping request and access tokens in the default shared
 * preferences.
 */
public class TwitterAPI {
	
	static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	private Twitter twitter;
	
	private Activity activity;
	private SharedPreferences prefs;

	private String callbackUrl;

	public TwitterAPI(Activity activity, String callbackUrl) {
		this.activity = activity;
		this.callbackUrl = callbackUrl;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	/**
	 * Builds a new client each time so an older access token does not carry into the new login.
	 */
	public void openOAuthTwitterService() throws TwitterException {
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

		// Cria uma requestToken
		RequestToken requestToken = twitter.getOAuthRequestToken(callbackUrl);
		// Salva os dados do requestToken
		saveRequestData(requestToken.getToken(), requestToken.getTokenSecret());
		// Obten a Url para fazer o login no twitter
		String url = requestToken.getAuthenticationURL();
		// Abre a uri correspondente 
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NO_HISTORY keeps the login page out of the back stack once the callback returns to the
		// app.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		activity.startActivity(browserIntent);
	}

	/**
	 * Restores a saved access token into the client and application; returns false when none is
	 * stored.
	 */
	public boolean autenticar() {
		// Pega o AccessToken salvo no sharedPreferences
		AccessToken accessToken = loadAccessToken();
		if(accessToken != null){
			SwitchApplication.setTwitterTokens(accessToken.getToken(), accessToken.getTokenSecret());
			twitter.setOAuthAccessToken(accessToken);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Only a URI starting with the callback URL is handled; the request token must have been saved
	 * by openOAuthTwitterService beforehand.
	 */
	public boolean autenticarOnResume(Uri uri) throws TwitterException{
		// Quando receber o callback do twitter

		// Verifica se a Uri nao eh nula e se 
		// ela comeca com o callback definido
		if (uri != null && uri.toString().startsWith(this.callbackUrl)) {
			Log.i("twitter", "uri nao nula e callback presente");
			// Parametro oauth_verifier da requisicao
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			// Recupera a RequestToken salva na fase de requisicao
			RequestToken requestToken = loadRequestToken();
			// Recuperando o AccessToken a partir do requestToken e oauth_verifier
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
			// Salva o AccessToken
			this.saveAccessToken(accessToken.getToken(), accessToken.getTokenSecret());
			return true;
		}else{
			Log.i("twitter", "uri nula ou callback nao presente");
			return false;
		}
	}
	
	/**
	 * Writing nulls leaves both keys empty, so loadAccessToken then returns null.
	 */
	public void doLogout(){
		// Limpa o AccessToken salvo
		this.saveAccessToken(null, null);
	}

	public void updateStatus(String twitte) throws TwitterException {
		twitter.updateStatus(twitte);
	}

	public boolean hasAccessToken() {
		return (loadAccessToken() != null);
	}

private RequestToken loadRequestToken(){
		// Recupera a RequestToken salva na fase de requisicao
		String reqToken = prefs.getString("request_token", null);
		String reqTokenSecret = prefs.getString("request_tokensecret", null);
		return new RequestToken(reqToken, reqTokenSecret);
	}

	private void saveRequestData(String requestToken, String requestTokenSecret){
		// Salva o RequestToken
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("request_token", requestToken);
		editor.putString("request_tokensecret", requestTokenSecret);
		editor.commit();
	}

	private AccessToken loadAccessToken(){
		// Cria o AccessToken a partir dos dados salvo na SharedPrefs
		String acToken = prefs.getString("access_token", null);
		String acTokenSecret = prefs.getString("access_tokensecret", null);
		// Only when both values are null is there no token; a token with just one part still
		// counts as present.
		if(acToken!= null || acTokenSecret!= null){
			return new AccessToken(acToken, acTokenSecret);
		}else{
			return null;
		}
	}

	private void saveAccessToken(String accessToken, String accessTokenSecret){
		// Salva o AccessToken
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("access_token", accessToken);
		editor.putString("access_tokensecret", accessTokenSecret);
		// The application copy is updated before commit, so it changes even if the write fails.
		SwitchApplication.setTwitterTokens(accessToken, accessTokenSecret);
		editor.commit();
	}
}
