/*
 * Loads a list of people from a relative path into a ListView and opens a profile screen for a
 * tapped row. init clears the list, shows the progress indicator and requests the first page;
 * jsonCallback maps the reply and sets a new adapter, keeping the same Friends in listData so that
 * a row click resolves to the right person.
 */
package com.weldetra.fragments.photos.area.people;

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
	private final View mainView;
	private ListView list;
	private View progress;
	private Friends listData;
	private AQuery aq;

	public PeopleBrowser(Handler handler, View view) {
		super();
		this.handler = handler;
		this.mainView = view;
		
		aq = new AQuery(view);

		this.list = (ListView) view.findViewById(R.id.list);
		this.list.setOnItemClickListener(this);
		this.list.setClickable(true);
		this.progress = view.findViewById(R.id.progress);
	}
	
	public void init(String source){
		
		this.progress.setVisibility(View.VISIBLE);
		// Clearing the adapter removes the old rows while the new source loads, so they can't be
		// tapped in the meantime.
		this.list.setAdapter(null);
		
		// The source gets the paging query appended; for example, "followers" becomes
		// "followers?h=50&pg=1".
		aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl(source + "?h=50&pg=1"), JSONObject.class, this, "jsonCallback");
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException{
		
		// Hidden on success and on failure; after a failure the list stays empty.
		this.progress.setVisibility(View.GONE);
		
		if (json != null){
			buildList(FriendsMapper.mapResult(json));
		}
	}
	
	private void buildList(Friends friends){
		ListAdapter adp = new ListAdapter(friends.getFriends());
		// The adapter and listData share one Friends object, so row idx is listData's
		// friends[idx].
		this.listData = friends;
		this.list.setAdapter(adp);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int idx, long id) {
		
		Intent i = new Intent(this.mainView.getContext(), ProfileActivity.class);
        // The profile screen receives the tapped person's id as the "userId" extra.
        i.putExtra("userId", this.listData.getFriends()[idx].getId());
        this.mainView.getContext().startActivity(i);
	}
	
	class ListAdapter extends BaseAdapter{
		
		private final Friend[] friends;
		public ListAdapter(Friend[] data) {
			super();
			this.friends = data;
			
		}

		@Override
		public int getCount() {
			return this.friends.length;
		}

		@Override
		public Object getItem(int idx) {
			return this.friends[idx];
		}

		@Override
		public long getItemId(int idx) {
			return this.friends[idx].getId();
		}

		@Override
		public View getView(int idx, View view, ViewGroup viewgroup) {
			
			// A new PeopleItem is created only when there is no recycled view; setData rebinds
			// every field on each call.
			if (view == null){
				view = new PeopleItem(mainView.getContext());
			}
			((PeopleItem) view).setData(friends[idx]);
			
			return view;
		}
		
	}

}
