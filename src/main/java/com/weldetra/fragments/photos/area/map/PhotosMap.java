/*
 * Shows a map of nearby spots with a bottom panel that slides up to show a grid of the tapped
 * spot's photos. The constructor requests the nearby spots and, after first layout, moves the
 * panel off-screen below. mapCallback gives the spots to the shared Map and registers a marker
 * handler whose messages call showSpot. showSpot focuses the marker and slides the panel in; when
 * the slide ends, loadSpot requests the spot's photos and spotCallback builds a grid from them in
 * the holder. Tapping a thumbnail fills the detail overlay, and tapping the viewport while the
 * panel is open slides it out and empties the holder.
 */
package com.weldetra.fragments.photos.area.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.SpotMapper;
import com.weldetra.core.data.mapper.SpotPicturesMapper;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.SpotPicture;
import com.weldetra.core.data.model.SpotPictures;
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.photos.area.photoList.Item;
import com.weldetra.ui.Map;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;
import com.weldetra.util.Utils;

import nu.gardevan.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotosMap extends RelativeLayout implements AdapterView.OnItemClickListener {

	private final View main;
	private final View viewport;
	/**
	 * True only from the end of the slide-in animation to the end of the slide-out; viewport taps
	 * are ignored while it is false.
	 */
	private boolean open;
	private final ViewGroup detail;
	private Spots spots;
	private Spot currentSpot;
	/**
	 * Last photo page loaded for the current spot; onItemClick indexes it with the grid position,
	 * so it must be the same array the grid's adapter was built from.
	 */
	private SpotPictures pageData;
	private GridView grid;
	/**
	 * Position of the current spot in the spots array, passed to the Map's focus call.
	 */
	private int currentIdx;
	private final AQuery aq;

	public PhotosMap(Context context) {
		super(context);
        inflate(getContext(), R.layout.photos_map, this);
        FontManager.overrideFonts(getContext(), this);
		
        aq = new AQuery(this);
        // The query is centred on the shared Map's current latitude and longitude; AQuery calls
        // the method named "mapCallback" on this object when the reply arrives.
        this.aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("spot/near?lat=" + Map.getInstance().getLat() + "&lon=" + Map.getInstance().getLon() + "&r=50&h=20&type=all"), JSONObject.class, this, "mapCallback");
        // Runs right after the request is sent, so the Map is already cleared before mapCallback
        // hands it the new list.
        Map.getInstance().clear();
        
        this.main = this.findViewById(R.id.main);
        this.viewport = this.findViewById(R.id.viewport);
        this.detail = (ViewGroup) this.findViewById(R.id.spot_pictures_detail);
        this.detail.setVisibility(View.GONE);
        // Touches on the detail overlay stop there, so they never reach the grid under it.
        this.detail.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
        
        this.findViewById(R.id.picture_detail_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				detail.setVisibility(View.GONE);
			}
		});
        
        
        // Heights are zero until the first layout, so the panel can only be pushed down by its own
        // height from this callback; the listener removes itself so later layouts don't reset the
        // panel.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Utils.removeLayoutListener(PhotosMap.this, this);
				// A zero-duration animation moves the panel down by its full height, hiding it
				// below its bottom edge without visible motion.
				ObjectAnimator.ofFloat(main, "translationY", PhotosMap.this.main.getHeight()).setDuration(0).start();
			}
		});
        
        

        
        this.viewport.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Taps on the viewport are ignored until the panel has slid fully open.
				if (open) close();				
			}
		});
	}	
	
	private void close() {
		// Slides the panel down by its full height over 250 ms; the holder is emptied and the
		// Map's state reset only when the slide ends.
		ObjectAnimator obd = ObjectAnimator.ofFloat(this.main, "translationY", this.main.getHeight()).setDuration(250);
		obd.addListener(new Animator.AnimatorListener() {			
			@Override
			public void onAnimationStart(Animator animation) {}			
			@Override
			public void onAnimationRepeat(Animator animation) {}			
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewGroup root = (ViewGroup) findViewById(R.id.holder);
				root.removeAllViews();
				open = false;
				// The Map is told its viewport is the panel's full size again, undoing the smaller
				// size set in showSpot.
				Map.getInstance().onViewportSizeChanged(main.getWidth(), main.getHeight());
				Map.getInstance().unfocus();
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		obd.start();
	}

	/**
	 * AQuery calls this when the nearby-spots request finishes; json is null when the request
	 * fails.
	 */
	public void mapCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
		try {
			// A failed request or a parse failure leaves spots null; it is logged and shown below.
			if (json != null) this.spots = SpotMapper.mapResult(json);
		} catch (JSONException e) {
			Logger.debug(e.toString());
			e.printStackTrace();
		} 
		
		this.findViewById(R.id.progress).setVisibility(View.GONE);
		if (this.spots == null) {
			Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
			return;
		}
			
		// Markers are built from the spots with the PHOTOS mode; the handler below receives each
		// tapped marker's Spot as the message obj.
		Map.getInstance().setList(this.spots, Map.PHOTOS);
		Map.getInstance().setMarkerHandler(new Handler() {
			@Override
			public void handleMessage(Message message) {
				PhotosMap.this.showSpot((Spot) message.obj);
			}
		});
	}	
	
	private void showSpot(Spot spot) {
		this.currentSpot = spot;
		
		// Before focus is called, the Map is given the size of the viewport left visible above the
		// panel.
		Map.getInstance().onViewportSizeChanged(this.viewport.getWidth(), this.viewport.getHeight());
		// trazando indice del mapMarker[]
		this.currentIdx = 0;
		// Linear search by equals; if nothing matches, currentIdx stays 0 and the first marker
		// gets focus. For example, a tapped spot at index 3 of 5 stops the loop at i = 3.
		for (int i = 0; i < this.spots.getSpots().length; i++)
			if (this.spots.getSpots()[i].equals(spot)) {
				this.currentIdx = i;
				break;
			}
		
		Map.getInstance().focus(this.currentIdx);
		ObjectAnimator obd = ObjectAnimator.ofFloat(this.main, "translationY", 0).setDuration(250);
		// The slide waits 500 ms and then runs 250 ms, so the photo request in loadSpot starts
		// about 750 ms after the marker tap.
		obd.setStartDelay(500);
		obd.addListener(new Animator.AnimatorListener() {			
			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				open = true;
				PhotosMap.this.loadSpot();
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		obd.start();
		// Shown right away, during the delay and the request; spotCallback hides it whether or not
		// the reply has data.
		this.findViewById(R.id.progressList).setVisibility(View.VISIBLE);
		
	}	
	
	private void loadSpot(){
		
		// Only the first page is requested; the reply goes to spotCallback.
		this.aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("spot/" + this.currentSpot.getId() + "/photos?h=100&pg=1"), JSONObject.class, this, "spotCallback");
		SwitchApplication.GATracker.sendEvent("app_interaction", "view", "screen_photos_spot_" + this.currentSpot.getName(), 0L);
	}
	
	public void spotCallback(String url, JSONObject json, AjaxStatus status) throws JSONException{
		
		if (json != null) {
			// On a null reply, pageData and the grid are left as they were and only the progress
			// indicator is hidden.
			this.pageData = SpotPicturesMapper.mapResult(json);
	        buildGrid(this.pageData);           
	      }
		
		findViewById(R.id.progressList).setVisibility(View.GONE);
	}
	
    private void buildGrid(SpotPictures pageData) {
    	this.grid = new GridView(getContext());
    	this.grid.setNumColumns(4);
    	this.grid.setGravity(Gravity.CENTER);
    	this.grid.setOnItemClickListener(this);
    	
    	// The holder is emptied first, so it only ever holds the newest grid.
    	ViewGroup root = (ViewGroup) findViewById(R.id.holder);
        root.removeAllViews();
        
        root = (ViewGroup) findViewById(R.id.holder);
        
        root.addView(this.grid);
        this.grid.setAdapter(new GridAdapter(pageData.getPhotos()));
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int idx, long id) {		
		// idx is a position in the grid, whose adapter was built from pageData's photos, so it
		// indexes the same array.
		this.detail.setVisibility(View.VISIBLE);
        
        Item view = new Item(getContext());
        view.setData(this.pageData.getPhotos()[idx]);
        
        ViewGroup container = (ViewGroup) this.findViewById(R.id.container);
        container.removeAllViews();
        container.addView(view);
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
          // A new Thumb is created only when there is no recycled view; setData rebinds the image
          // on every call, so a reused Thumb shows the right photo.
          if (convertView == null) {
        	  convertView = new Thumb(PhotosMap.this.getContext());          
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
