/*
 * Shows a people panel with two tabs, followers and following, above a detail area for one person.
 * The constructor inflates the layout and creates a Handler that passes any Friend it receives to
 * PeopleDetail.init. It then builds a PeopleBrowser on the list container and loads the followers
 * list. Each later tab change calls setTab again, which restarts the browser's request with a
 * different path. The browser and the detail panel draw into views found inside this layout, so
 * both are created only after inflate.
 */
package com.weldetra.fragments.videos.area.people;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.model.Friend;
import com.weldetra.util.FontManager;

public class People extends RelativeLayout implements RadioGroup.OnCheckedChangeListener {
    
    private final PeopleDetail detail;
    private PeopleBrowser browser;
    private final RadioGroup tabs;
    private final RadioButton tabFollowers;
    private final RadioButton tabFollowing;
    private final Handler handler;
    
    public People(final Context context) {
        super(context);
        inflate(getContext(), R.layout.videos_people, this);
        FontManager.overrideFonts(this.getContext(), this);
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_AUTO);

        // Created in the constructor, so it is bound to the looper of the thread that builds the
        // view. Every message must carry a Friend in obj, because handleMessage casts it without a
        // check.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                showFriend((Friend)msg.obj);
            }
        };

        browser = new PeopleBrowser(handler, this.findViewById(R.id.photos_people_browser));
        detail = new PeopleDetail(this);

        tabs = (RadioGroup)this.findViewById(R.id.people_tabs);
        
        tabFollowers = (RadioButton)this.findViewById(R.id.people_tab_followers);
        tabFollowing = (RadioButton)this.findViewById(R.id.people_tab_following);
        // The listener only reacts to later checks. The first load comes from the direct setTab
        // call below, which leaves the group's checked state as the layout set it.
        tabs.setOnCheckedChangeListener(this);
        
        setTab(tabFollowers.getId());
        
    }

    protected void showFriend(Friend data) {
        detail.init(data);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        setTab(checkedId);
    }

    /**
     * Ids that match neither tab load nothing. For example, a current user id of 42 requests
     * "user/42/following".
     */
    private void setTab(int checkedId) {
        if(checkedId == tabFollowers.getId()) {
            browser.init("followers");
        } else if (checkedId == tabFollowing.getId()) {
            browser.init("user/"+SwitchApplication.getUserId()+"/following");
        }
    }
    
}
