/*
 * Hosts the people tab. A followers/following radio switch loads the matching source into a
 * PeopleBrowser list, and a Handler passes the Friend carried in a message to PeopleDetail, which
 * shows that person's photos. The constructor loads the followers list by calling setTab directly.
 */
package com.weldetra.fragments.photos.area.people;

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

	private PeopleBrowser browser;
	private final Handler handler;
	private final RadioButton tabFollowers;
	private final RadioButton tabFollowing;
	private final RadioGroup tabs;
	private final PeopleDetail detail;
	
	public People(Context context) {
		super(context);
        inflate(getContext(), R.layout.photos_people, this);
        FontManager.overrideFonts(getContext(), this);
        // Keeps a drawing cache of this view.
        this.setDrawingCacheEnabled(true);
        this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_AUTO);
        
        // Each message's obj is cast to Friend without a check, so senders must put a Friend
        // there.
        this.handler = new Handler(){

			@Override
			public void handleMessage(Message message) {
				People.this.showFriend((Friend) message.obj);		
			}        	
        };
        // The browser and detail look up views inflated above, so they must be created after
        // inflate.
        this.browser = new PeopleBrowser(this.handler, this.findViewById(R.id.photos_people_browser));
        this.detail = new PeopleDetail(this);
        
        this.tabs = (RadioGroup) this.findViewById(R.id.people_tabs);
        this.tabFollowers = (RadioButton) this.findViewById(R.id.people_tab_followers);
        this.tabFollowing = (RadioButton) this.findViewById(R.id.people_tab_following);
        
        this.tabs.setOnCheckedChangeListener(this);
        // Loads followers at once without a check-change event; this does not change which radio
        // button is checked.
        this.setTab(this.tabFollowers.getId());
	}
	
	protected void showFriend(Friend friend){
		this.detail.init(friend);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int resId) {
		this.setTab(resId);
	}

    /**
     * Any id other than the two tabs does nothing. The following path includes the current user's
     * id, while the followers path has none.
     */
    private void setTab(int resId) {
        if (resId == tabFollowers.getId()){
        	this.browser.init("followers");
        } else if (resId == tabFollowing.getId()){
        	this.browser.init("user/" + SwitchApplication.getUserId() + "/following");
        }
      }

}
