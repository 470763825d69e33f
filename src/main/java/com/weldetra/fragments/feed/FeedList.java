/*
 * Fetches the feeds when constructed and fills a ListView with them, keeping a progress view
 * visible until the data arrives. AQuery calls jsonCallback by name once the request finishes; the
 * JSON is mapped into Feeds and wrapped in ListAdapter. A tapped row passes the loaded Feeds and
 * its position to FeedFragment, which opens the detail view.
 */
package com.weldetra.fragments.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.FeedsMapper;
import com.weldetra.core.data.model.Feeds;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedList extends RelativeLayout implements AdapterView.OnItemClickListener {

	private final AQuery aq;

	private final ListView list;

	private final FeedFragment feedFragment;

	private Feeds feeds;

	private final View progress;

	public FeedList(final Context context, final FeedFragment feedFragment) {
		super(context);
		this.feedFragment = feedFragment;

		inflate(context, R.layout.feed_list, this);
		FontManager.overrideFonts(getContext(), this);

		aq = new AQuery(this);

		list = (ListView) findViewById(R.id.feed_list);
		list.setOnItemClickListener(this);

		progress = findViewById(R.id.feed_progress);

		// AQuery finds and invokes the public method named "jsonCallback" on this object, so
		// renaming or hiding that method breaks loading.
		aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("feed?pg=1&h=100"), JSONObject.class, this, "jsonCallback");
	}

	/**
	 * Call back for loading the feeds.
	 * 
	 * @param url
	 * @param json
	 * @param status
	 * @throws JSONException
	 */
	public void jsonCallback(final String url, final JSONObject json, final AjaxStatus status) throws JSONException {
		// A null json, as on a failed request, leaves the progress view showing and no adapter
		// set.
		if (json != null) {
			feeds = FeedsMapper.mapResult(json);
			buildList(feeds);
		}
	}

	/**
	 * Build the item list.
	 * 
	 * @param feeds
	 */
	private void buildList(final Feeds feeds) {
		progress.setVisibility(View.GONE);
		list.setAdapter(new ListAdapter(feeds));
	}

	class ListAdapter extends BaseAdapter {

		private final Feeds feeds;

		public ListAdapter(final Feeds feeds) {
			this.feeds = feeds;
		}

		@Override
		public int getCount() {
			return feeds.getFeeds().length;
		}

		@Override
		public Object getItem(final int position) {
			return feeds.getFeeds()[position];
		}

		@Override
		public long getItemId(final int position) {
			return feeds.getFeeds()[position].getId();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are recycled: a new FeedItem is created only when the list has no view to
			// reuse.
			if (convertView == null) {
				convertView = new FeedItem(getContext());
			}
			((FeedItem) convertView).setData(feeds.getFeeds()[position]);
			return convertView;
		}

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The list has no rows until the adapter is set in buildList, so feeds is already loaded
		// when a click arrives.
		feedFragment.showFeedDetail(feeds, position);
	}
}
