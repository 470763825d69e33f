/*
 * Shows one photo as a list row and lets the viewer like it, follow its owner, or open its
 * comments or the owner's profile. The constructor inflates the layout and wires the click
 * handlers. setData must run before any click, because every handler reads the SpotPicture it
 * stores. setData fills the text, images, location, a relative age and the like colours from that
 * picture. likeClick and followClick each show a progress dialog and post a JSON body with AQuery.
 * On an HTTP 200 they flip the stored picture's state and the matching views, then dismiss the
 * dialog.
 */
package com.weldetra.fragments.photos.area.photoList;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.CommentsActivity;
import com.weldetra.activity.ProfileActivity;
import com.weldetra.core.data.model.SpotPicture;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.json.JSONException;
import org.json.JSONObject;

public class Item extends RelativeLayout {
    /**
     * Shared by every row, and each constructor sets its zone to US/Eastern again, so server times
     * are read as that zone's wall-clock time.
     */
    private static final SimpleDateFormat formatIn = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /**
     * Null until setData runs. The click handlers and network callbacks read and update this same
     * object, so a row reused by the list acts on whichever picture it last received.
     */
    private SpotPicture data;
    private AQuery aq;
    private TextView likeLabel;
    private TextView likeLabel1;
    private TextView likeLabel2;
    private TextView commentsLabel;
    private Button follow;
    private final TimeZone tz;
    /**
     * Replaced on each like or follow click, so a callback dismisses whichever dialog this field
     * holds when it runs, not necessarily the one its own click opened.
     */
    private ProgressDialog progressBar;
    private final View likeIcon;
    private final View commentsIcon;

    public Item(Context context) {
        super(context);

        // Inflates into this view itself, so the findViewById calls below search only this row's
        // children.
        inflate(getContext(), R.layout.photos_liked_item, this);

        FontManager.overrideFonts(getContext(), this);

        aq = new AQuery(this);

        likeLabel = (TextView) findViewById(R.id.picture_detail_like_label);
        commentsLabel = (TextView) findViewById(R.id.picture_detail_comments_label);
        follow = (Button) findViewById(R.id.btn_follow);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followClick(view);
            }
        });

        likeIcon = findViewById(R.id.picture_detail_like_icon);
        // The whole like area, not just the icon, toggles the like.
        findViewById(R.id.picture_detail_like_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeClick();
            }
        });

        commentsIcon = findViewById(R.id.picture_detail_comments_icon);
        commentsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentClick();
            }
        });

        aq.id(R.id.avatar_image).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                // Reads data at click time, so a reused row opens the profile of the picture it
                // currently shows.
                intent.putExtra("userId", data.getUserId());
                getContext().startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.picture_detail_location)).setText("");

        // likeLabel1 looks up the same view as likeLabel, so the like count itself is recoloured
        // together with likeLabel2.
        likeLabel1 = (TextView) findViewById(R.id.picture_detail_like_label);
        likeLabel2 = (TextView) findViewById(R.id.picture_detail_like_label1);

        // Replaces the listener set on the same button above. AQuery finds followClick by name
        // through reflection, so that method must stay public and take a single View.
        aq.id(R.id.btn_follow).clicked(this, "followClick");

        tz = TimeZone.getTimeZone("US/Eastern");
        formatIn.setTimeZone(tz);
    }

    private void commentClick() {
        // Opens the comments screen for this photo, identified by its id and the type photo.
        Intent intent = new Intent(getContext(), CommentsActivity.class);
        intent.putExtra("type", "photo");
        intent.putExtra("id", data.getId());
        getContext().startActivity(intent);
    }

    public void setData(SpotPicture data) {
        this.data = data;

        ((TextView) findViewById(R.id.picture_detail_username)).setText(String.valueOf(data.getUserName()));
        ((TextView) findViewById(R.id.photo_item_label)).setText(String.valueOf(data.getLabel()));

        likeLabel.setText(String.valueOf(data.getLikes()));
        commentsLabel.setText(String.valueOf(data.getComments()));

        // The viewer's own pictures hide the button with INVISIBLE rather than GONE, so the layout
        // keeps its space.
        if (data.getUserId() == SwitchApplication.getUserId()) {
            follow.setVisibility(View.INVISIBLE);
        } else {
            follow.setVisibility(View.VISIBLE);
            if (data.isFollowing()) {
                // Literal labels here, while followClick takes its labels from string resources.
                follow.setText("UNFOLLOW");
            } else {
                follow.setText("FOLLOW");
            }
            follow.invalidate();
        }

        // Both loads use the memory and file caches and a ratio of Float.MAX_VALUE, AQuery's value
        // for keeping the image's own aspect ratio.
        aq.id(R.id.picture_detail_image).image(UrlUtil.getAbsoluteMediaUrl("/680" + data.getUrl()), true, true, 0, 0, null, 0, Float.MAX_VALUE);

        aq.id(R.id.avatar_image).image(UrlUtil.getAbsoluteMediaUrl(data.getUserThumb()), true, true, 0, 0, null, 0, Float.MAX_VALUE);

        // Fills the location only for the combinations listed; any other mix (for example city and
        // state with no country) empties it, so a reused row keeps no other picture's location.
        if (data.getUserCity().length() > 0 && data.getUserCountry().length() > 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserCity() + ", " + data.getUserCountry());
        } else if (data.getUserCity().length() == 0 && data.getUserState().length() > 0 && data.getUserCountry().length() > 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserState() + ", " + data.getUserCountry());
        } else if (data.getUserCity().length() == 0 && data.getUserState().length() == 0 && data.getUserCountry().length() > 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserCountry());
        } else if (data.getUserCity().length() > 0 && data.getUserState().length() == 0 && data.getUserCountry().length() == 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserCity());
        } else if (data.getUserCity().length() == 0 && data.getUserState().length() > 0 && data.getUserCountry().length() == 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserState());
        } else {
            ((TextView) findViewById(R.id.picture_detail_location)).setText("");
        }

        // If parsing fails, dt stays null, and Joda treats a null instant as the current time, so
        // the label falls through to NOW.
        Date dt = null, dtNow = new Date();
        try {
            dt = formatIn.parse(data.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DateTime dStart = new DateTime(dt);
        DateTime dEnd = new DateTime(dtNow);
        Minutes m = Minutes.minutesBetween(dStart, dEnd);
        Hours h = Hours.hoursBetween(dStart, dEnd);
        Days d = Days.daysBetween(dStart, dEnd);

        // Picks the largest whole unit above zero. A picture from 26 hours ago gives daysBetween 1
        // and shows 1D. One from 90 minutes ago gives 0 days and 1 hour and shows 1H. A time under
        // a minute old, or in the future, shows NOW.
        String label;
        if (d.getDays() > 0) {
            label = String.valueOf(d.getDays()) + "D";
        } else if (h.getHours() > 0) {
            label = String.valueOf(h.getHours()) + "H";
        } else if (m.getMinutes() > 0) {
            label = String.valueOf(m.getMinutes()) + "M";
        } else {
            label = "NOW";
        }

        ((TextView) findViewById(R.id.post_time)).setText(label);

        // Red marks a picture the viewer has liked; otherwise the count turns white and likeLabel2
        // grey, so a reused row drops the previous picture's colour.
        if (data.isLiked()) {
            likeLabel1.setTextColor(Color.RED);
            likeLabel2.setTextColor(Color.RED);
        } else {
            likeLabel1.setTextColor(Color.WHITE);
            likeLabel2.setTextColor(0xff656566);
        }
        likeLabel1.invalidate();
        likeLabel2.invalidate();
    }

    private void likeClick() {
        JSONObject jsonObject = new JSONObject();
        // A cancelable dialog can be closed by the user while the request still runs, and the
        // callback still updates the row afterwards.
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(true);
        progressBar.setMessage("Loading...");
        progressBar.show();
        try {
            // The request body is the photo id with type PHOTO. The same request goes out whether
            // the picture is liked or not; the local flag alone decides which way the count moves.
            jsonObject.put("id", data.getId());
            jsonObject.put("type", "PHOTO");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (entity != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            // AQuery sends a param named %entity as the raw request body, which makes this a POST
            // of the JSON above.
            params.put("%entity", entity);

            AjaxCallback<String> cb = new AjaxCallback<String>() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    // A negative AQuery code means no HTTP response, such as a network error; like
                    // any answer but 200, it shows the error and leaves the like as it was.
                    if (status.getCode() == HttpStatus.SC_OK) {
                        // The count changes locally instead of being reloaded: 5 likes becomes 4
                        // on unlike and 6 on like, and an unlike at 0 stays 0.
                        if (data.isLiked()) {
                            data.setLikes(Math.max(data.getLikes() - 1, 0));
                        } else {
                            data.setLikes(data.getLikes() + 1);
                        }
                        data.setLiked(!data.isLiked());
                        likeLabel.setText(String.valueOf(data.getLikes()));
                        likeLabel.invalidate();
                        if (data.isLiked()) {
                            likeLabel1.setTextColor(Color.RED);
                            likeLabel2.setTextColor(Color.RED);
                        } else {
                            likeLabel1.setTextColor(Color.WHITE);
                            likeLabel2.setTextColor(0xff656566);
                        }
                        likeLabel1.invalidate();
                        likeLabel2.invalidate();

                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
                    }
                    // Runs after either branch, so the dialog closes on success and on error
                    // alike.
                    progressBar.dismiss();
                }
            };
            cb.url(UrlUtil.getAbsoluteUrl("like")).type(String.class);
            cb.auth(SwitchApplication.getBasicAuth());
            cb.params(params);
            cb.header("Content-Type", "application/json");
            aq.ajax(cb);
        }
    }

    public void followClick(View view) {
        JSONObject jsonObject = new JSONObject();
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(true);
        progressBar.setMessage(getContext().getString(R.string.progress_loading));
        progressBar.show();
        try {
            // Only the owner's user id is sent; the endpoint chosen below decides whether this is
            // a follow or an unfollow.
            jsonObject.put("userId", data.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (entity != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("%entity", entity);

            AjaxCallback<String> cb = new AjaxCallback<String>() {
                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    if (status.getCode() == HttpStatus.SC_OK) {
                        // The text switches to the opposite action before the flag flips: after a
                        // successful unfollow the button reads follow.
                        if (data.isFollowing()) {
                            follow.setText(getContext().getString(R.string.follow));
                        } else {
                            follow.setText(getContext().getString(R.string.unfollow));
                        }
                        data.setFollowing(!data.isFollowing());
                        follow.invalidate();
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
                    }
                    progressBar.dismiss();
                }
            };

            // The endpoint is chosen from the state before the request, so a picture marked as
            // followed posts to unfollow.
            if (data.isFollowing()) {
                cb.url(UrlUtil.getAbsoluteUrl("unfollow")).type(String.class);
            } else {
                cb.url(UrlUtil.getAbsoluteUrl("follow")).type(String.class);
            }
            cb.auth(SwitchApplication.getBasicAuth());
            cb.params(params);
            cb.header("Content-Type", "application/json");
            aq.ajax(cb);
        }
    }
}
