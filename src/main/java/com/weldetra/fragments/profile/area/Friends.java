/*
 * Friends page of the profile pager: inflates its layout and gives a FriendsBrowser the profile, a
 * handler and the browser's view, then opens ProfileActivity for each friend the browser posts.
 */
package com.weldetra.fragments.profile.area;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.weldetra.R;
import com.weldetra.activity.ProfileActivity;
import com.weldetra.core.data.model.Friend;
import com.weldetra.core.data.model.Profile;
import com.weldetra.util.FontManager;

public class Friends extends RelativeLayout {

    private FriendsBrowser browser;
    private final Handler handler;


    public Friends(Profile userProfile, Context context) {
        super(context);
        inflate(getContext(), R.layout.profile_friends, this);
        FontManager.overrideFonts(getContext(), this);

        // Runs on the thread that created this view; each message's obj is a Friend, whose id is
        // passed on as the "userId" extra.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("userId", ((Friend) msg.obj).getId());
                getContext().startActivity(intent);
            }
        };

        browser = new FriendsBrowser(userProfile, handler, findViewById(R.id.profile_friends_browser));
        browser.init();
    }

}
