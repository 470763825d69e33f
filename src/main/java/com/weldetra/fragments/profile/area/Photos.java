/*
 * Photos page of the profile pager: the constructor inflates the layout, empties and shows the
 * grid holder, hides the detail view and requests page 1 of the profile's photos with h=100.
 * jsonCallback maps the answer into pageData and buildGrid adds a four-column GridView of
 * thumbnails to the holder. Tapping a thumbnail swaps the grid for the detail view with a larger
 * image and the comment count; the back button swaps them back. pageData is shared by the grid
 * adapter and the click handler.
 */
package com.weldetra.fragments.profile.area;

import android.content.Context;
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
import com.weldetra.core.data.mapper.SpotPicturesMapper;
import com.weldetra.core.data.model.Profile;
import com.weldetra.core.data.model.SpotPicture;
import com.weldetra.core.data.model.SpotPictures;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends RelativeLayout implements AdapterView.OnItemClickListener {

	private final AQuery aq;
	private SpotPictures pageData;
	/**
	 * Only its id is read, to build the photos URL.
	 */
	private Profile friend;
	private final LinearLayout gridHolder;
	private GridView grid;
	private final View detail;

	public Photos(Profile friend, Context context) {
		super(context);
        this.friend = friend;

		inflate(getContext(), R.layout.profile_photos, this);
        FontManager.overrideFonts(getContext(), findViewById(R.id.main));

		gridHolder = (LinearLayout) findViewById(R.id.photos_people_grid);
		gridHolder.setVisibility(View.GONE);

		detail = findViewById(R.id.spot_pictures_detail);
		detail.setVisibility(View.GONE);

		aq = new AQuery(this);
		// init view
		gridHolder.setVisibility(View.VISIBLE);
		// Emptied so the GridView that buildGrid adds becomes the holder's only child.
		gridHolder.removeAllViews();

		findViewById(R.id.picture_detail_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				detail.setVisibility(View.GONE);
				gridHolder.setVisibility(View.VISIBLE);
			}
		});

		// load pictures
		aq.auth(SwitchApplication.getBasicAuth())
                .ajax(UrlUtil.getAbsoluteUrl("user/" + friend.getId() + "/photos?h=100&pg=1"), JSONObject.class,
				this, "jsonCallback");
	}

    public void jsonCallback(String url, JSONObject json, AjaxStatus status)
			throws JSONException {
		// A null answer leaves the holder empty and shows no error.
		if (json != null) {
			pageData = SpotPicturesMapper.mapResult(json);
			buildGrid(pageData);
		}
	}

	private void buildGrid(SpotPictures pageData) {
		// initialize the thumbs grid
		grid = new GridView(getContext());

		// Four thumbnails per row; rows follow from the photo count, e.g. 10 photos fill three
		// rows.
		grid.setNumColumns(4);
		grid.setGravity(Gravity.CENTER);
		grid.setOnItemClickListener(this);

        gridHolder.addView(grid);
		// create the grid data adapter and
		// pass the pictures
		grid.setAdapter(new GridAdapter(pageData.getPhotos()));

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        detail.setVisibility(View.VISIBLE);
		gridHolder.setVisibility(View.GONE);

        // The detail path is the photo's url with "/680" in front, e.g. url "/a.jpg" gives media
        // path "/680/a.jpg"; position indexes the same pageData array the grid adapter shows.
        aq.id(R.id.picture_detail_image).image(UrlUtil.getAbsoluteMediaUrl("/680" + pageData.getPhotos()[position].getUrl()), true, true, 0, 0, null, 0, Float.MAX_VALUE);
		aq.id(R.id.picture_detail_comments).text(String.valueOf(pageData.getPhotos()[position].getComments()));
	}


	class GridAdapter extends BaseAdapter {

		private final SpotPicture[] photos;

		public GridAdapter(SpotPicture[] photos) {
			this.photos = photos;
		}

		@Override
		public int getCount() {
			return photos.length;
		}

		@Override
		public Object getItem(int position) {
			return photos[position];
		}

		@Override
		public long getItemId(int position) {
			return photos[position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A Thumb is created only when the grid gives no view to recycle; setData then reloads
			// its image for this position.
			if (convertView == null)
				convertView = new Thumb(getContext());
			((Thumb) convertView).setData(photos[position]);
			return convertView;
		}

		class Thumb extends FrameLayout {

			AQuery aq;

			public Thumb(Context context) {
				super(context);
				inflate(context, R.layout.spots_pictures_thumb, this);
				aq = new AQuery(this);
			}

			public void setData(SpotPicture spotPicture) {
                aq.id(R.id.picture_thumb_holder).image(UrlUtil.getAbsoluteMediaUrl(spotPicture.getThumb()));
			}
		}
	}
}
