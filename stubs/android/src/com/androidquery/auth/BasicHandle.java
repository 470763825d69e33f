// Stand-in for AQuery's BasicHandle (not in the served AQuery jar): a small working HTTP Basic authentication handle.
package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class BasicHandle extends AccountHandle {

    private final String user;
    private final String password;

    public BasicHandle(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public boolean authenticated() {
        return true;
    }

    @Override
    protected void auth() {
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
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
        request.addHeader("Authorization", header());
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
        conn.setRequestProperty("Authorization", header());
    }

    private String header() {
        try {
            byte[] bytes = (user + ":" + password).getBytes("UTF-8");
            return "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
