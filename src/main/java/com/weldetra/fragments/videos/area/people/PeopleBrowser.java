/*
 * Fetches one page of people from a relative endpoint and lists them, with one PeopleItem per row.
 * init shows the spinner, clears the list and starts an AQuery request with basic auth. AQuery
 * then calls jsonCallback by name, which maps the JSON to Friends and sets a new adapter. Tapping
 * a row opens ProfileActivity for that friend. The rows and the click handler both index the same
 * Friends data, so the two stay aligned.
 */
package com.weldetra.fragments.videos.area.people;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.ProfileActivity;
import com.weldetra.core.data.mapper.FriendsMapper;
import com.weldetra.core.data.model.Friend;
import com.weldetra.core.data.model.Friends;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleBrowser implements AdapterView.OnItemClickListener {

    private final Handler handler;
    private AQuery aq;
    private final View mainView;
    private View progress;
    /**
     * Holds the Friends behind the current adapter. onItemClick indexes into it, so it is replaced
     * in buildList together with the adapter.
     */
    private Friends listData;
    private ListView list;

    public PeopleBrowser(Handler handler, View mainView) {
        this.handler = handler;
        this.mainView = mainView;
        aq = new AQuery(mainView);
        list = (ListView)mainView.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setClickable(true);
        progress = mainView.findViewById(R.id.progress);
    }

    /**
     * The type is a relative path with a fixed query added. For example, "followers" becomes
     * "followers?h=50&pg=1" before UrlUtil makes it absolute. Clearing the adapter first removes
     * the old rows while the new page loads.
     */
    public void init(String type) {
        progress.setVisibility(View.VISIBLE);
        list.setAdapter(null);
        aq.auth(SwitchApplication.getBasicAuth())
         .ajax(UrlUtil.getAbsoluteUrl(type+"?h=50&pg=1"), JSONObject.class, this, "jsonCallback");
    }

    /**
     * AQuery finds this by the name and signature given in init, so both must stay unchanged. The
     * spinner hides on every answer. A null object leaves the list empty.
     */
    public void jsonCallback(String url, JSONObject object, AjaxStatus status) throws JSONException {
        progress.setVisibility(View.GONE);
        if(object != null) {
            Friends data = FriendsMapper.mapResult(object);
            buildList(data);
        }
    }

    private void buildList(Friends data) {
        ListAdapter adapter = new ListAdapter(data.getFriends());
        listData = data;
        list.setAdapter(adapter);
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
        public Object getItem(int position) {
            return friends[position];
        }
        @Override
        public long getItemId(int position) {
            return friends[position].getId();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = new PeopleItem(mainView.getContext());
            }
            ((PeopleItem)convertView).setData(friends[position]);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mainView.getContext(), ProfileActivity.class);
        intent.putExtra("userId", listData.getFriends()[position].getId());
        mainView.getContext().startActivity(intent);
    }
}
