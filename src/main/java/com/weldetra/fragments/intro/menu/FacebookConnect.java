/*
 * Intro menu row that signs the user in through Facebook and then into the app's own backend. A
 * click makes the row current in IntroFragment and starts AQuery's Facebook single sign-on, whose
 * activity result comes back through facebookConnectResult; the Graph me request then yields
 * email, id and name. These become backend credentials. If a basic-auth profile lookup succeeds,
 * the user is logged in; otherwise the Facebook profile picture is downloaded, an account is
 * created with it, and the profile is fetched again before logging in. One progressBar field is
 * shared by these nested callbacks.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.facebook.internal.SessionTracker;
import com.google.android.gms.maps.model.LatLng;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.fragments.intro.IntroFragment;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnect extends RelativeLayout implements IntroMenuItem, View.OnClickListener {

    private final IntroFragment introFragment;
    private final AQuery aq;
    private ProgressDialog progressBar;

    /**
     * Created anew on each click; it stays null until the first click, which facebookConnectResult
     * checks for.
     */
    private FacebookHandle handle;
    /**
     * Request code the single sign-on flow starts its activity with; the host passes the result on
     * through IntroFragment.facebookConnect.
     */
    public static final int ACTIVITY_SSO = 1000;
    private SessionTracker mSessionTracker;
    private Session mCurrentSession;

    public FacebookConnect(Context context, IntroFragment introFragment) {
        super(context);
        this.introFragment = introFragment;
        inflate(context, R.layout.intro_menu_facebook, this);
        setOnClickListener(this);
        FontManager.overrideFonts(getContext(), this);
        aq = new AQuery(this);
    }

    /**
     * Shows the open header image and hides the closed one; this row has no body to expand.
     */
    @Override
    public void open() {
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 1);
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 1);
        findViewById(R.id.head_image_open).setVisibility(VISIBLE);
        findViewById(R.id.head_image_closed).setVisibility(GONE);
    }

    @Override
    public void close() {
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 0.5f);
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 0.5f);
        findViewById(R.id.head_image_open).setVisibility(GONE);
        findViewById(R.id.head_image_closed).setVisibility(VISIBLE);
    }

    /**
     * Leaves the header in the same state as open().
     */
    @Override
    public void reset() {
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 1);
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 1);
        findViewById(R.id.head_image_open).setVisibility(VISIBLE);
        findViewById(R.id.head_image_closed).setVisibility(GONE);
    }

    @Override
    public void onClick(View view) {
        // Making this row current first is what lets IntroFragment.facebookConnect cast its
        // current item to this class when the sign-on result arrives.
        introFragment.show(this);
        signInWithFacebook();
    }

    private void signInWithFacebook() {

        // The third argument is the comma-separated list of Facebook permissions requested.
        handle = new FacebookHandle(introFragment.getActivity(), introFragment.getString(R.string.app_id), "email,user_location,publish_stream,publish_checkins");
        handle.sso(ACTIVITY_SSO);

        String url = SwitchApplication.GRAPH_URL + "me";
        // AQuery authenticates through the handle before issuing the Graph request, and shows the
        // view with id progress while the request runs.
        aq.auth(handle).progress(R.id.progress).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, final JSONObject fbObject, AjaxStatus status) {
                // The token is stored whatever the request's outcome.
                SwitchApplication.setFacebookToken(handle.getToken());

                String fbEmail = null;
                String fbName= null;
                String fbId = null;
                String fbPassword = null;

                LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null) {
                    location = new Location("dummy");
                }
                LatLng currentPosition = new LatLng(location.getLatitude(), location
                        .getLongitude());

                Geocoder gcd = new Geocoder(getContext());
                String fbCity = "";
                String fbState = "";
                String fbCountry = "";

                try {
                    // Looks up at most one address for the coordinates held by
                    // SwitchApplication.getUserAddress(). City, state and country stay empty
                    // strings if no address is found or the lookup throws, although Address
                    // getters can also yield null.
                    List<Address> addresses = gcd.getFromLocation(SwitchApplication.getUserAddress().getLatitude(), SwitchApplication.getUserAddress().getLongitude(), 1);

                    if (addresses.size() > 0) {
                        Address a = addresses.get(0);
                        fbCity = a.getLocality();
                        fbState = a.getAdminArea();
                        fbCountry = a.getCountryCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // getString throws on a missing key, and the fields are read in the order email,
                // id, name, so all three must be present for the password to be built. For
                // example, with no name, email and id are set but the password stays null.
                try {
                    fbEmail = fbObject.getString("email");
                    fbId = fbObject.getString("id");
                    fbName = fbObject.getString("name");
                    // The password is derived only from the Facebook id, so every sign-in with the
                    // same Facebook account produces the same backend credentials.
                    fbPassword = "Switch" + fbId + "Guide";
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without both values nothing further happens, and no message is shown.
                if(fbEmail == null || fbPassword == null)
                    return;

                // The locals above are reassigned, so final copies are needed for capture by the
                // nested callbacks.
                final String finalFbEmail = fbEmail;
                final String finalFbPassword = fbPassword;
                final String finalFbId = fbId;
                final String finalFbName = fbName;
                final String finalFbCity = fbCity;
                final String finalFbState = fbState;
                final String finalFbCountry = fbCountry;

                progressBar = new ProgressDialog(getContext());
                progressBar.setCancelable(false);
                progressBar.setMessage(getContext().getString(R.string.progress_please_wait));
                progressBar.show();

                BasicHandle basicHandle = new BasicHandle(finalFbEmail, finalFbPassword);
                // A profile response that contains id means the derived credentials already belong
                // to an account.
                aq.auth(basicHandle).ajax(UrlUtil.getAbsoluteUrl("user/profile"), JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        progressBar.dismiss();

                        if (object != null && object.has("id")) {
                            try {
                                login(object.getInt("id"), finalFbEmail, finalFbPassword);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // No account exists yet, so the large profile picture is downloaded
                            // into a new media file to be uploaded during registration. The first
                            // dialog was dismissed above, so the field now holds a fresh one.
                            final File file = UrlUtil.getOutputMediaFile(UrlUtil.MEDIA_TYPE_IMAGE);
                            progressBar = new ProgressDialog(getContext());
                            progressBar.setCancelable(false);
                            progressBar.setMessage(getContext().getString(R.string.progress_please_wait));
                            progressBar.show();
                            aq.download(SwitchApplication.GRAPH_URL + finalFbId + "/picture?type=large", file, new AjaxCallback<File>() {
                                @Override
                                public void callback(String url, File object, AjaxStatus status) {
                                    // The map is built once the download callback runs, whatever
                                    // its status; AQuery sends a File value in the params as a
                                    // multipart part.
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("name", finalFbName);
                                    params.put("email", finalFbEmail);
                                    params.put("password", finalFbPassword);
                                    params.put("photo", file);
                                    params.put("city", finalFbCity);
                                    params.put("state", finalFbState);
                                    params.put("country", finalFbCountry);

                                    aq.ajax(UrlUtil.getAbsoluteUrl("account"), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                        @Override
                                        public void callback(String url, JSONObject object, AjaxStatus status) {
                                            // The account response itself is not inspected;
                                            // success is judged by whether the same credentials
                                            // now fetch a profile.
                                            BasicHandle basicHandle = new BasicHandle(finalFbEmail, finalFbPassword);
                                            aq.auth(basicHandle).ajax(UrlUtil.getAbsoluteUrl("user/profile"), JSONObject.class, new AjaxCallback<JSONObject>() {
                                                @Override
                                                public void callback(String url, JSONObject object, AjaxStatus status) {
                                                    // On 200 the user is logged in, with a try-again
                                                    // toast if the id cannot be read. Any other code
                                                    // shows a registration error and resets the menu.
                                                    // The dialog is dismissed in both branches.
                                                    if (status.getCode() == 200) {
                                                        try {
                                                            login(object.getInt("id"), finalFbEmail, finalFbPassword);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
                                                        }
                                                        progressBar.dismiss();
                                                    } else {
                                                        Toast.makeText(getContext(), getContext().getString(R.string.toast_error_register), 1000).show();
                                                        introFragment.reset();
                                                        progressBar.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the credentials and id, flags the session as Facebook-connected and records the
     * analytics event before IntroFragment hands over to the home screen.
     */
    private void login(int id, String email, String password) {
        SwitchApplication.setAuth(email, password, id);
        SwitchApplication.setFacebookConnect(true);
        SwitchApplication.GATracker.sendEvent("app_interaction", "login", "login_facebook", 0l);
        introFragment.login();
    }

    /**
     * Forwards every result to the handle, whatever its request code; results that arrive before
     * any click are dropped.
     */
    public void facebookConnectResult(int requestCode, int resultCode, Intent data) {
        if(handle != null)
            handle.onActivityResult(requestCode, resultCode, data);
    }
}
