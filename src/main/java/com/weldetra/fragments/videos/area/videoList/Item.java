/*
 * A feed card for one SpotVideo. It shows the owner, label, like and comment counts, a follow
 * button, the screen image, an optional ad seal, the owner's location and the post's age. The
 * constructor wires clicks that open the profile, comments and player screens. setData binds a
 * video and can be called again when the view is reused. Like and follow send a JSON POST with
 * basic auth and flip the local flags only on HTTP 200. Every click handler reads the data field,
 * so setData must run before any tap.
 */
package com.weldetra.fragments.videos.area.videoList;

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
import com.weldetra.activity.VideoPlayerActivity;
import com.weldetra.core.data.model.SpotVideo;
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
     * One parser is shared by every Item. Each constructor sets the same US/Eastern zone on it, so
     * post timestamps are read as Eastern time.
     */
    private static final SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private AQuery aq;
    private SpotVideo data;
    private final TextView likeLabel;
    private final TextView commentsLabel;
    private final Button follow;
    private final View likeIcon;
    private final View commentsIcon;
    /**
     * Holds the most recently opened dialog. Each request callback dismisses whatever this field
     * holds when the answer arrives.
     */
    private ProgressDialog progressBar;
    /**
     * Found with the same id as likeLabel, so both fields point to one TextView. Its color and its
     * count can be changed through either field.
     */
    private final TextView likeLabel1;
    private final TextView likeLabel2;
    private final TimeZone tz;

    public Item(Context context) {
        super(context);
        inflate(getContext(), R.layout.videos_item, this);
        FontManager.overrideFonts(this.getContext(), this);
        this.aq = new AQuery(this);
        
        likeLabel = (TextView) findViewById(R.id.picture_detail_like_label);
        commentsLabel = (TextView) findViewById(R.id.picture_detail_comments_label);
        follow = (Button) findViewById(R.id.btn_follow);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                followClick(v);
            }
        });
        likeIcon = findViewById(R.id.picture_detail_like_icon);
        findViewById(R.id.picture_detail_like_area).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                likeClick();
            }
        });
        commentsIcon = findViewById(R.id.picture_detail_comments_icon);
        commentsIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                commentClick();
            }
        });

        // The profile opened is for the video bound when the avatar is tapped, not when the view
        // was built.
        aq.id(R.id.avatar_image).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Item.this.getContext(), ProfileActivity.class);
                intent.putExtra("userId", data.getUserId());
                Item.this.getContext().startActivity(intent);
            }
        });

        likeLabel1 = (TextView)findViewById(R.id.picture_detail_like_label);
        likeLabel2 = (TextView)findViewById(R.id.picture_detail_like_label1);

        tz = TimeZone.getTimeZone("US/Eastern");
        formatIn.setTimeZone(tz);
    }
    
    private void commentClick() {
        Intent intent = new Intent(getContext(), CommentsActivity.class);
        intent.putExtra("type", "video");
        intent.putExtra("id", data.getId());
        getContext().startActivity(intent);
    }

    /**
     * Rebinds every per-video part, because a reused view may still show the previous video.
     * jsonObject is optional ad info that is read for "img", "type" and "title".
     */
    public void setData(final SpotVideo data, JSONObject jsonObject) {
        this.data = data;
        TextView userName = (TextView)findViewById(R.id.picture_detail_username);
        userName.setText(String.valueOf(data.getUserName()));
        TextView videoLabel = (TextView)findViewById(R.id.video_item_label);
        videoLabel.setText(data.getLabel());
        
        likeLabel.setText(String.valueOf(data.getLikes()));
        commentsLabel.setText(String.valueOf(data.getComments()));
        // On the user's own videos the button becomes INVISIBLE, which keeps its space in the
        // layout. Otherwise its text shows the action a tap will take.
        if(data.getUserId() == SwitchApplication.getUserId()) {
            follow.setVisibility(View.INVISIBLE);
        } else {
            follow.setVisibility(View.VISIBLE);
        	if(data.isFollowing()) {
        		follow.setText(getContext().getString(R.string.unfollow));
        	} else {
        		follow.setText(getContext().getString(R.string.follow));
        	}
        	follow.invalidate();
        }

        // These are AQuery image options: memory and file cache on, no target width, no fallback
        // or preset, no animation. Float.MAX_VALUE is AQuery's value for keeping the image's own
        // aspect ratio.
        aq.id(R.id.video_detail_image).image(UrlUtil.getAbsoluteMediaUrl(data.getScreen()), true, true, 0, 0, null, 0, Float.MAX_VALUE);
        aq.id(R.id.avatar_image).image(UrlUtil.getAbsoluteMediaUrl(data.getUserThumb()), true, true, 0, 0, null, 0, Float.MAX_VALUE);
        // The listener captures the final data parameter, so each rebind installs a listener for
        // that video's URL.
        findViewById(R.id.video_detail_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                intent.putExtra("videoUrl", UrlUtil.getAbsoluteMediaUrl(data.getUrl()));
                intent.putExtra("exitOnCompletion", true);
                getContext().startActivity(intent);
            }
        });

        // Hidden first so a reused view drops an earlier ad. If "img" is missing, the
        // JSONException is logged after the seal has already been made visible.
        aq.id(R.id.video_seal).gone();
        if(jsonObject != null) {
            try {
                aq.id(R.id.video_seal).visible();
                aq.id(R.id.video_seal).image(UrlUtil.getAbsoluteMediaUrl(jsonObject.getString("img")));

                // Sends an analytics event labelled "ad_view_<type>_<title>" with a value of 0.
                SwitchApplication.GATracker.sendEvent("add_interaction", "view", "ad_view_" +
                        jsonObject.getString("type") + "_" + jsonObject.getString("title"), (long)0);

            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        // Location picks the most specific pair present: city+country, else state+country, else
        // one part. City+state with no country matches no branch and shows none.
        ((TextView) findViewById(R.id.picture_detail_location)).setText("");
        // For example, city "Boise" and country "US" give "Boise, US", while state "Ohio" alone
        // gives "Ohio".
        if(data.getUserCity().length() > 0 && data.getUserCountry().length() > 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserCity() + ", " + data.getUserCountry());
        }
        else if(data.getUserCity().length() == 0 && data.getUserState().length() > 0 && data.getUserCountry().length() > 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserState() + ", " + data.getUserCountry());
        }
        else if(data.getUserCity().length() == 0 && data.getUserState().length() == 0 && data.getUserCountry().length() > 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserCountry());
        }
        else if(data.getUserCity().length() > 0 && data.getUserState().length() == 0 && data.getUserCountry().length() == 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserCity());
        }
        else if(data.getUserCity().length() == 0 && data.getUserState().length() > 0 && data.getUserCountry().length() == 0) {
            ((TextView) findViewById(R.id.picture_detail_location)).setText(data.getUserState());
        }
        
        // If parsing fails, datePost stays null. Joda reads a null instant as now, so the age then
        // shows "NOW".
        Date datePost = null;
        Date dateNow = new Date();
        try {
            datePost = formatIn.parse(data.getDate());
        } catch(ParseException e) {
            e.printStackTrace();
        }
        
        DateTime dtPost = new DateTime(datePost);
        DateTime dtNow = new DateTime(dateNow);

        // Each value counts whole units, and the largest unit that is above zero wins. A post 26
        // hours old gives days 1, so "1D". One 90 minutes old gives hours 1, so "1H". One 30
        // seconds old gives "NOW", as does any date in the future.
        Minutes minutes = Minutes.minutesBetween(dtPost, dtNow);
        Hours hours = Hours.hoursBetween(dtPost, dtNow);
        Days days = Days.daysBetween(dtPost, dtNow);
        
        String postAge = "";
        if (days.getDays() > 0) {
        	postAge = String.valueOf(days.getDays()) + "D";
        } else {
        	if (hours.getHours() > 0) {
        		postAge = String.valueOf(hours.getHours()) + "H";
        	} else {
        		if (minutes.getMinutes() > 0) {
        			postAge = String.valueOf(minutes.getMinutes()) + "M";
        		} else {
        			postAge = "NOW";
        		}
        	}
        }
        ((TextView) findViewById(R.id.post_time)).setText(postAge);
        // Liked shows both labels in red. Otherwise they show white and opaque grey. Because
        // likeLabel1 is the count view, its color changes too.
        if (data.isLiked()) {
        	likeLabel1.setTextColor(Color.RED);
        	likeLabel2.setTextColor(Color.RED);
        } else {
        	likeLabel1.setTextColor(Color.WHITE);
        	likeLabel2.setTextColor(0xFF656566);
        }
        likeLabel1.invalidate();
        likeLabel2.invalidate();
    }
    
    /**
     * Posts {"id": <video id>, "type": "VIDEO"} to "like" as the raw request body. "%entity" is
     * the AQuery key for a body entity, and the Content-Type header marks it as JSON.
     */
    private void likeClick() {
        JSONObject json = new JSONObject();
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(true);
        progressBar.setMessage(getContext().getString(R.string.progress_loading));
        progressBar.show();
        try {
            json.put("id", data.getId());
            json.put("type", "VIDEO");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity se = null;
        try {
            se = new StringEntity(json.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(se == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("%entity", se);

        // The video clicked; the view may be bound to another one when the answer comes.
        final SpotVideo video = data;
        // On 200 the captured video flips its liked flag and count, with the count floored at 0.
        // For example, liked with 3 becomes unliked with 2, and unliked with 3 becomes liked with
        // 4. The colors and count are then redrawn from data, the video bound now.
        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                if(status.getCode() == HttpStatus.SC_OK) {
                	if(video.isLiked()) {
                		video.setLikes(Math.max(video.getLikes() - 1, 0));
                	} else {
                		video.setLikes(video.getLikes() + 1);
                	}
                	video.setLiked(!video.isLiked());
                	if (data.isLiked()) {
                	     likeLabel1.setTextColor(Color.RED);
                         likeLabel2.setTextColor(Color.RED);
                	} else {
                		likeLabel1.setTextColor(Color.WHITE);
                        likeLabel2.setTextColor(0xFF656566);
                	}
                	likeLabel1.invalidate();
                    likeLabel2.invalidate();
                    likeLabel.setText(String.valueOf(data.getLikes()));
                    likeLabel.invalidate();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
                }
                // Runs on both success and failure, so the dialog closes once the answer arrives.
                progressBar.dismiss();
            }
        };

        cb.url(UrlUtil.getAbsoluteUrl("like")).type(String.class);
        cb.auth(SwitchApplication.getBasicAuth());
        cb.params(params);
        cb.header("Content-Type", "application/json");

        aq.ajax(cb);
    }

    /**
     * Posts {"userId": <owner id>} to "follow" or "unfollow", as chosen below from the state at
     * tap time. The body and headers are built the same way as in likeClick.
     */
    public void followClick(View v) {
        JSONObject json = new JSONObject();
        progressBar = new ProgressDialog(getContext());
        progressBar.setCancelable(true);
        progressBar.setMessage(getContext().getString(R.string.progress_loading));
        progressBar.show();
        try {
            json.put("userId", data.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity se = null;
        try {
            se = new StringEntity(json.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(se == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("%entity", se);

        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                // The text is set from the old flag before the flip. For example, following shows
                // "follow" and the flag then becomes false.
                if(status.getCode() == HttpStatus.SC_OK) {
                	if(data.isFollowing()) {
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

    	// The endpoint is fixed when the tap happens. The callback checks the flag again when the
    	// answer arrives.
    	if(data.isFollowing()) {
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
