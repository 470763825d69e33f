/*
 * Shows one person's card and a grid of their photos inside the People view, plus an overlay for a
 * tapped photo. init puts a fresh card in the grid holder and requests the first photo page;
 * jsonCallback appends a four-column grid under the card. Tapping a thumbnail fills the overlay
 * from the tapped photo and the current friend. Every view is looked up through the given People
 * view, so that view must already be inflated.
 */
package com.weldetra.fragments.photos.area.people;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.SpotPicturesMapper;
import com.weldetra.core.data.model.Friend;
import com.weldetra.core.data.model.SpotPicture;
import com.weldetra.core.data.model.SpotPictures;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleDetail implements AdapterView.OnItemClickListener {

	private final People people;
	private final LinearLayout gridHolder;
	private GridView grid;
	private final AQuery aq;
	private SpotPictures pageData;
	private Friend friend;
	private final View detail;

	public PeopleDetail(People people) {
		super();
		this.people = people;
		// The holder and the overlay stay hidden until init runs or a thumbnail is tapped.
		this.gridHolder = (LinearLayout) people.findViewById(R.id.photos_people_grid);
		this.gridHolder.setVisibility(View.GONE);
		
		this.detail = people.findViewById(R.id.spot_pictures_detail);
		this.detail.setVisibility(View.GONE);
	
		// Bound to the People view, so aq.id lookups search its whole view hierarchy, including
		// the overlay.
		this.aq = new AQuery(this.people);
		
	}
	
	public void init(Friend friend){
		
		this.friend = friend;
		PeopleItem view = new PeopleItem(this.people.getContext());
        view.setData(friend);
        
        this.gridHolder.setVisibility(View.VISIBLE);
        
        // Clearing the holder removes the previous person's card and grid, so the new card is its
        // first child.
        this.gridHolder.removeAllViews();
        this.gridHolder.addView(view);
        
        // Set again on every init; it only hides the overlay.
        this.people.findViewById(R.id.picture_detail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detail.setVisibility(View.GONE);
			}
		});	
        
        // The friend kept above is read again in onItemClick when the overlay is filled.
        aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("user/" + friend.getId() + "/photos?h=100&pg=1"), JSONObject.class, this, "jsonCallback");
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException{
		// On a null reply, no grid is added and the holder shows only the card.
		if (json != null) {
	        this.pageData = SpotPicturesMapper.mapResult(json);
	        buildGrid(this.pageData);           
	      }
	}
	
    private void buildGrid(SpotPictures pageData) {
    	this.grid = new GridView(this.people.getContext());
    	this.grid.setNumColumns(4);
    	this.grid.setGravity(Gravity.CENTER);
    	this.grid.setOnItemClickListener(this);
     
    	// Added after the card that init placed, so the grid appears below it.
    	this.gridHolder.addView(this.grid);
    	
    	this.grid.setAdapter(new GridAdapter(pageData.getPhotos()));
    }
    
    @Override
	public void onItemClick(AdapterView<?> container, View view, int idx, long id) {		
		this.detail.setVisibility(View.VISIBLE);
        
		// idx indexes pageData's photos, the same array that backs the adapter. The avatar, name
		// and location come from the friend, not from the photo.
		aq.id(R.id.picture_detail_image).image(UrlUtil.getAbsoluteMediaUrl(this.pageData.getPhotos()[idx].getUrl()));
		aq.id(R.id.avatar_image).image(UrlUtil.getAbsoluteMediaUrl(this.friend.getThumb()));
        aq.id(R.id.picture_detail_username).text(this.friend.getName());
        // For example, city "Bergen" and state "Hordaland" give "Bergen, Hordaland".
        aq.id(R.id.picture_detail_location).text(this.friend.getCity() + ", " + this.friend.getState());
        
        aq.id(R.id.picture_detail_label).text(this.pageData.getPhotos()[idx].getLabel());
        // String.valueOf is needed because AQuery's text(int) would treat a bare int as a string
        // resource id.
        aq.id(R.id.picture_detail_like).text(String.valueOf(this.pageData.getPhotos()[idx].getLikes()));
        aq.id(R.id.picture_detail_comments).text(String.valueOf(this.pageData.getPhotos()[idx].getComments()));
    }
	
	
    class GridAdapter extends BaseAdapter {
        private final SpotPicture[] photos;

        public GridAdapter(SpotPicture[] photos) {
          this.photos = photos;
        }

        public int getCount() {
            return photos.length;
          }

        public Object getItem(int position) {
            return photos[position];
          }

        public long getItemId(int position) {
            return photos[position].getId();
          }

        public View getView(int position, View convertView, ViewGroup parent) {
          // A new Thumb is created only when there is no recycled view; setData reloads the
          // thumbnail for each position.
          if (convertView == null) {
        	  convertView = new Thumb(PeopleDetail.this.people.getContext());          
          }
          ((Thumb) convertView).setData(photos[position]);

          return convertView;
          
        }
        
        class Thumb extends FrameLayout{
        	
        	AQuery aq;
        	
        	public Thumb(Context context) {
				super(context);
				inflate(context, R.layout.spots_pictures_thumb, this);
				aq = new AQuery(this); 
			}

			public void setData(SpotPicture data){
				aq.id(R.id.picture_thumb_holder).image(UrlUtil.getAbsoluteMediaUrl(data.getThumb()));
			}
        	
        }
        
      }

}
