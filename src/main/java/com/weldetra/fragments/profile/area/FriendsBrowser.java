/*
 * Loads and lists a profile's followers or following, one list at a time. The constructor runs
 * init, which binds the list and the two tabs and starts the followers load by calling
 * onCheckedChanged directly. Each tab choice goes through loadJson, which records currentUrl and
 * sends an authenticated request; jsonCallback builds the list only when the answer's URL still
 * equals currentUrl. A tapped row is posted as a Message to the owner's handler, so this class
 * does no navigation itself.
 */
package com.weldetra.fragments.profile.area;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.FriendsMapper;
import com.weldetra.core.data.model.Friend;
import com.weldetra.core.data.model.Profile;
import com.weldetra.fragments.photos.area.people.PeopleItem;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsBrowser implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    private View mainView;

    /**
     * Bound to mainView; it sends every list request and calls jsonCallback on this object by
     * name.
     */
    private AQuery aq;

    /**
     * Set together with the adapter in buildList, so onItemClick indexes the same array the list
     * is showing.
     */
    private com.weldetra.core.data.model.Friends listData;

    private boolean initialized;
    /**
     * The URL of the selected tab's list; an answer for any other URL comes from a tab left since.
     */
    private String currentUrl;
    private ListView list;
    private View progress;
    private RadioGroup radioGroup;
    private RadioButton radioFollowers;
    private RadioButton radioFollowing;

    private final Profile userProfile;
    private final Handler handler;

    public FriendsBrowser(Profile userProfile, Handler handler, View mainView) {
        this.userProfile = userProfile;
        this.handler = handler;
        this.mainView = mainView;

        aq = new AQuery(mainView);
        init();
    }

    public void init() {
        list = (ListView) mainView.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setClickable(true);

        progress = mainView.findViewById(R.id.progress);

        radioGroup = (RadioGroup) mainView.findViewById(R.id.profile_friends_tabs);
        radioGroup.setOnCheckedChangeListener(this);

        radioFollowers = (RadioButton) mainView.findViewById(R.id.profile_friends_tab_followers);
        radioFollowing = (RadioButton) mainView.findViewById(R.id.profile_friends_tab_following);

        // Attaching the listener does not fire it, so the first (followers) load is started here
        // by hand.
        onCheckedChanged(radioGroup, radioFollowers.getId());

        initialized = true;
    }


    private void loadJson(String url) {
        progress.setVisibility(View.VISIBLE);
        // The absolute URL is stored before the request goes out, so jsonCallback compares against
        // the same string the request was sent with; a later tab change overwrites it.
        currentUrl = UrlUtil.getAbsoluteUrl(url);
        aq.auth(SwitchApplication.getBasicAuth()).ajax(currentUrl, JSONObject.class,
                this, "jsonCallback");
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
        // An answer for a tab left since is dropped. A null result leaves the current list
        // unchanged, but the spinner is still hidden below.
        if (!url.equals(currentUrl)) return;
        if (json != null) {
            buildList(FriendsMapper.mapResult(json));
        }
        // Runs for any answer to the current URL, null included, so the spinner never stays up
        // after that request finishes.
        progress.setVisibility(View.GONE);
    }

    private void buildList(com.weldetra.core.data.model.Friends pageData) {
        ListAdapter adapter = new ListAdapter(pageData.getFriends());
        listData = pageData;
        list.setAdapter(adapter);
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Message msg = new Message();
        // position is a row index into the adapter built from listData's array, so it points to
        // the tapped friend.
        msg.obj = listData.getFriends()[position];
        handler.sendMessage(msg);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each tab change starts a new request; only the selected tab's answer fills the list.
        if (checkedId == radioFollowers.getId()) {
            loadJson("user/" + userProfile.getId() + "/followers");
        }
        else if (checkedId == radioFollowing.getId()) {
            loadJson("user/" + userProfile.getId() + "/following");
        }
    }

    class ListAdapter extends BaseAdapter {

        private final Friend[] friends;

        public ListAdapter(Friend[] friends) {
            this.friends = friends;
        }

        @Override
        public int getCount() {
            return friends.length;
        }

        @Override
        public Object getItem(int i) {
            return friends[i];
        }

        @Override
        public long getItemId(int i) {
            return Long.valueOf(friends[i].getId());
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are reused: a PeopleItem is created only when the list gives no view to
            // recycle, and setData then refills it for row i.
            if (convertView == null) {
                convertView = new PeopleItem(mainView.getContext());
            }
            ((PeopleItem) convertView).setData(friends[i]);
            return convertView;
        }
    }
}
