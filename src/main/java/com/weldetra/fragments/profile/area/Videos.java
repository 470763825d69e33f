/*
 * Videos page of the profile pager, built like the photos page: the constructor inflates the
 * layout, shows the empty grid holder, hides the detail view and requests page 1 of the profile's
 * videos with h=100. jsonCallback maps the answer and buildList adds a four-column GridView of
 * video thumbnails. Tapping one swaps the grid for a detail view with the profile's avatar, name,
 * city and state and the video's screen image; tapping that image starts VideoPlayerActivity. The
 * videos array is shared by the adapter, the click handler and the play listener.
 */
package com.weldetra.fragments.profile.area;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.VideoPlayerActivity;
import com.weldetra.core.data.mapper.SpotVideosMapper;
import com.weldetra.core.data.model.Profile;
import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.core.data.model.SpotVideos;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Videos extends RelativeLayout implements AdapterView.OnItemClickListener {
	private final AQuery aq;
	private GridView grid;
	/**
	 * Set in buildList to the same array the adapter shows, so the click handler and the play
	 * listener index the tapped video by its grid position.
	 */
	private SpotVideo[] videos;
	/**
	 * The profile whose videos are loaded; its id builds the request URL and its avatar, name and
	 * place fill the detail view.
	 */
	private final Profile friend;
	private final View detail;
	private final LinearLayout gridHolder;
	private SpotVideos pageData;

	public Videos(Profile friend, Context context) {
		super(context);
        this.friend = friend;

		inflate(getContext(), R.layout.profile_videos, this);

		gridHolder = (LinearLayout) findViewById(R.id.photos_people_grid);
		gridHolder.setVisibility(View.GONE);

		detail = findViewById(R.id.spot_pictures_detail);
		detail.setVisibility(View.GONE);

		aq = new AQuery(this);
		// init view
		gridHolder.setVisibility(View.VISIBLE);
		// Emptied so the GridView added by buildList becomes the holder's only child.
		gridHolder.removeAllViews();

		findViewById(R.id.video_detail_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				detail.setVisibility(View.GONE);
				gridHolder.setVisibility(View.VISIBLE);
			}
		});

		FontManager.overrideFonts(getContext(), this);
		// load videos
		aq.auth(SwitchApplication.getBasicAuth())
                .ajax(UrlUtil.getAbsoluteUrl("user/" + friend.getId() + "/videos?h=100&pg=1"), JSONObject.class,
						this, "jsonCallback");
	}

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
		// A null answer leaves the holder empty and shows no error.
		if (json != null) {
			pageData = SpotVideosMapper.mapResult(json);
			buildList(pageData);
		}
	}

	private void buildList(SpotVideos pageData) {
		// initialize the thumbs grid
		grid = new GridView(getContext());
		grid.setNumColumns(4);
		grid.setGravity(Gravity.CENTER);
		grid.setOnItemClickListener(this);
		gridHolder.addView(grid);
		videos = pageData.getVideos();
		grid.setAdapter(new ListAdapter(videos));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
        detail.setVisibility(View.VISIBLE);
		gridHolder.setVisibility(View.GONE);

        // The avatar, name and location come from the profile, not from the video, so they are the
        // same for every video on this page.
        aq.id(R.id.avatar_image).image(UrlUtil.getAbsoluteMediaUrl(friend.getThumb()), true, true, 0, 0, null, 0, Float.MAX_VALUE);
        aq.id(R.id.picture_detail_username).text(friend.getName());
        // Only city and state are shown, e.g. "Lyon, ARA"; unlike the profile header, the country
        // is left out.
        aq.id(R.id.picture_detail_location).text(friend.getCity() + ", "
						+ friend.getState());

        aq.id(R.id.video_detail_image).image(UrlUtil.getAbsoluteMediaUrl(videos[position].getScreen()));

        // The listener is replaced on every row tap and captures that tap's position, so tapping
        // the screen image plays the last video chosen.
        findViewById(R.id.video_detail_image).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                intent.putExtra("videoUrl", UrlUtil.getAbsoluteMediaUrl(videos[position].getUrl()));
				// Passed to VideoPlayerActivity with the absolute media URL built from the video's
				// url.
				intent.putExtra("exitOnCompletion", true);
                getContext().startActivity(intent);
			}
		});
	}


	class ListAdapter extends BaseAdapter {

		private final SpotVideo[] videos;

		public ListAdapter(SpotVideo[] videos) {
			this.videos = videos;
		}

		@Override
		public int getCount() {
			return videos.length;
		}

		@Override
		public Object getItem(int position) {
			return videos[position];
		}

		@Override
		public long getItemId(int position) {
			return videos[position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A Thumb is created only when the grid gives no view to recycle; setData then reloads
			// its thumbnail for this position.
			if (convertView == null)
				convertView = new Thumb(getContext());
			((Thumb) convertView).setData(videos[position]);
			return convertView;
		}

		class Thumb extends FrameLayout {

			AQuery aq;

			public Thumb(Context context) {
				super(context);
				inflate(context, R.layout.spots_video_thumb, this);
				aq = new AQuery(this);
			}

			public void setData(SpotVideo spotVideo) {
                aq.id(R.id.picture_thumb_holder).image(UrlUtil.getAbsoluteMediaUrl(spotVideo.getThumb()));
			}
		}
	}
}
