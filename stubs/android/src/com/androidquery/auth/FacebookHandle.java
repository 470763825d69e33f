// Stand-in for AQuery's FacebookHandle (not in the served AQuery jar): signs in at once with a fixed token and adds it to Graph URLs.
package com.androidquery.auth;

import android.app.Activity;
import android.content.Intent;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FacebookHandle extends AccountHandle {

    // Set this system property to choose the token; otherwise one is made from the app id.
    public static final String TOKEN_PROPERTY = "weldetra.facebook.token";

    private final Activity activity;
    private final String appId;
    private String token;

    public FacebookHandle(Activity activity, String appId, String permissions) {
        this.activity = activity;
        this.appId = appId;
    }

    public boolean sso(int requestCode) {
        token = System.getProperty(TOKEN_PROPERTY, "stand-in-token-" + appId);
        return true;
    }

    public String getToken() {
        return token;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean authenticated() {
        return token != null;
    }

    @Override
    protected void auth() {
        sso(0);
        success(activity);
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return false;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        return false;
    }

    @Override
    public String getNetworkUrl(String url) {
        if (token == null)
            return url;
        try {
            String sep = url.indexOf('?') < 0 ? "?" : "&";
            return url + sep + "access_token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
