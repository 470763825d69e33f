/*
 * Intro menu row for email-and-password sign-in, with a collapsible form body. Tapping the header
 * asks IntroFragment to open this row and close the others, or, when the row is already open, to
 * reset every row. Submit sends a basic-auth request for user/profile whose response lands in
 * loginCallback, which stores the credentials and moves on to the home screen. The forgot link
 * asks the server to send a password email.
 */
package com.weldetra.fragments.intro.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.fragments.intro.IntroFragment;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import nu.gardevan.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends RelativeLayout implements IntroMenuItem {

    private RelativeLayout header;
    private RelativeLayout body;
    /**
     * form and body are looked up by the same id, slider_body, so both refer to one view.
     */
    private RelativeLayout form;
    private Button btSubmit;

    private EditText fieldEmail;
    private EditText fieldPassword;
    private final IntroFragment introFragment;
    private int height;
    private final AQuery aq;
    private ProgressDialog progressBar;

    public Login(Context context, IntroFragment introFragment) {
        super(context);
        this.introFragment = introFragment;
        inflate(getContext(), R.layout.intro_menu_login, this);
        FontManager.overrideFonts(getContext(), this);
        aq = new AQuery(this);

        init();
        body.setVisibility(GONE);
    }

    private void init() {
        form = (RelativeLayout) findViewById(R.id.slider_body);
        form.setVisibility(GONE);

        btSubmit =
                (Button) form.findViewById(R.id.intro_login_btn_submit);
        fieldEmail =
                (EditText) form.findViewById(R.id.intro_login_input_email);
        fieldPassword =
                (EditText) form.findViewById(R.id.intro_login_input_password);

        header = (RelativeLayout) findViewById(R.id.slider_head);
        body = (RelativeLayout) findViewById(R.id.slider_body);
        body.setVisibility(GONE);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A gone body means this row is collapsed, so the header acts as a toggle.
                if (body.getVisibility() == GONE)
                    introFragment.show(Login.this);
                else {
                    introFragment.reset();
                }
            }
        });

        btSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With either field empty, the tap does nothing and shows no message.
                if (fieldEmail.getText().length() > 0 && fieldPassword.getText().length() > 0) {
                    login();
                }
            }
        });

        findViewById(R.id.intro_login_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is URL-encoded before it is placed in the rescue query. A 200 reply
                // shows a confirmation toast, and any other code shows a retry toast.
                if (fieldEmail.getText().length() > 0) {
                    Logger.debug(UrlUtil.getAbsoluteUrl("rescue?email=" + Uri.encode(fieldEmail.getText().toString())));
                    aq.ajax(UrlUtil.getAbsoluteUrl("rescue?email=" + Uri.encode(fieldEmail.getText().toString())), String.class, new AjaxCallback<String>() {
                        @Override
                        public void callback(String url, String object, AjaxStatus status) {
                            if (status.getCode() == 200) {
                                Toast.makeText(getContext(), getContext().getString(R.string.toast_password_sent), 1000).show();
                            } else {
                                Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_please_type_email), 1000).show();
                }
            }
        });

        FontManager.overrideFonts(getContext(), this);
    }

    private void login() {
        final String usuario = fieldEmail.getText().toString();
        final String senha = fieldPassword.getText().toString();
        BasicHandle basicHandle = new BasicHandle(usuario, senha);
        // AQuery resolves the callback by name through reflection on this object, so loginCallback
        // must stay public with this exact signature.
        aq.auth(basicHandle).ajax(UrlUtil.getAbsoluteUrl("user/profile"), JSONObject.class,
                this, "loginCallback");
        // loginCallback dismisses this dialog unconditionally, so the dialog must exist by the
        // time the response is delivered.
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(false);
        progressBar.setMessage(getContext().getString(R.string.progress_loading));
        progressBar.show();
    }

    /**
     * A 200 response without an integer id throws JSONException out of this method.
     */
    public void loginCallback(String url, JSONObject object, AjaxStatus status) throws JSONException {
        progressBar.dismiss();
        // Credentials are read again from the fields at response time and stored with the id from
        // the profile. Any non-200 code, including a network failure, is reported as a wrong
        // username or password.
        if (status.getCode() == 200) {
            SwitchApplication.setAuth(fieldEmail.getText().toString(), fieldPassword.getText().toString(), object.getInt("id"));
            SwitchApplication.GATracker.sendEvent("app_interaction", "login", "login_email", 0l);
            introFragment.login();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.toast_invalid_username_password), 1000).show();
        }
    }

    @Override
    public void open() {
        // Each opening records a screen view, so repeated toggling sends repeated views.
        body.setVisibility(VISIBLE);
        SwitchApplication.GATracker.sendView("screen_login_email");
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 1);
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 1);
        findViewById(R.id.head_text).invalidate();
        findViewById(R.id.head_image_open).setVisibility(VISIBLE);
        findViewById(R.id.head_image_closed).setVisibility(GONE);
    }

    @Override
    public void close() {
        body.setVisibility(GONE);
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 0.5f);
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 0.5f);
        findViewById(R.id.head_text).invalidate();
        findViewById(R.id.head_image_open).setVisibility(GONE);
        findViewById(R.id.head_image_closed).setVisibility(VISIBLE);
    }

    @Override
    public void reset() {
        // Unlike close(), reset collapses the body but puts the header in its open state, and
        // makes the whole row visible again.
        body.setVisibility(GONE);
        setVisibility(VISIBLE);
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleX", 1);
        ObjectAnimator.ofFloat(findViewById(R.id.head_text), "scaleY", 1);
        findViewById(R.id.head_image_open).setVisibility(VISIBLE);
        findViewById(R.id.head_image_closed).setVisibility(GONE);
    }
}
