/*
 * A row view for one Friend, used both by the people list and as the detail header. The
 * constructor inflates the layout, caches the child views and applies the app fonts. setData fills
 * in the avatar, name, email and the photo and video counts.
 */
package com.weldetra.fragments.videos.area.people;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.core.data.model.Friend;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

public class PeopleItem extends RelativeLayout {
    private final TextView userName;
    private final TextView userLabel;
    private final ImageView avatar;
    private final TextView labelPhotos;
    private final TextView labelVideos;
    private final AQuery  aq;

    public PeopleItem(Context context) {
        super(context);
        inflate(getContext(), R.layout.photos_people_item, this);
        avatar = (ImageView) findViewById(R.id.avatar_image);
        userName = (TextView)findViewById(R.id.picture_detail_username);
        userLabel = (TextView)findViewById(R.id.picture_detail_location);
        labelPhotos = (TextView)findViewById(R.id.picture_detail_photos);
        labelVideos = (TextView)findViewById(R.id.picture_detail_videos);
        FontManager.overrideFonts(this.getContext(), this);
        // Blocks focus in the children and leaves the row unclickable. Together these let the
        // ListView receive item clicks for the row.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setClickable(false);
        aq = new AQuery(this);
    }

    public void setData(Friend data) {
        aq.id(avatar).image(UrlUtil.getAbsoluteMediaUrl(data.getThumb()));
        userName.setText(data.getName());
        // The view with the location id shows the friend's email here, not a place.
        userLabel.setText(data.getEmail());
        // The counts are turned into text with String.valueOf. Passing a raw int to setText would
        // be read as a resource id.
        labelPhotos.setText(String.valueOf(data.getPhotos()));
        labelVideos.setText(String.valueOf(data.getVideos()));
    }
}
