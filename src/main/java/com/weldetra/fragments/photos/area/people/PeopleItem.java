/*
 * A row view for one person: avatar, name, email, photo and video counts, and a follow/unfollow
 * button. setData binds a Friend and sets the button text from its following flag. followClick
 * posts that friend's id as JSON to the follow or unfollow endpoint and, on an HTTP 200 reply,
 * flips the flag and the button text. setData must run before the button is tapped, because
 * followClick reads the friend field.
 */
package com.weldetra.fragments.photos.area.people;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.model.Friend;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleItem extends RelativeLayout {

	private final TextView labelPhotos;
	private final ImageView avatar;
	private final TextView userLabel;
	private final TextView userName;
	private final TextView labelVideos;
	private final AQuery aq;
	private final Button follow;
	private Friend friend;
	
	public PeopleItem(Context context) {
		super(context);
        inflate(getContext(), R.layout.photos_people_item, this);
		
		this.aq = new AQuery(this);
		
		this.avatar = (ImageView) this.findViewById(R.id.avatar_image);
		this.userName = (TextView) this.findViewById(R.id.picture_detail_username);
		this.userLabel = (TextView) this.findViewById(R.id.picture_detail_location);
		this.labelPhotos = (TextView) this.findViewById(R.id.picture_detail_photos);
		this.labelVideos = (TextView) this.findViewById(R.id.picture_detail_videos);
		
		this.follow = (Button)this.findViewById(R.id.btn_follow);
		this.follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PeopleItem.this.followClick();				
			}
		});
		
		FontManager.overrideFonts(getContext(), this);
		// Blocking descendant focus stops the focusable button from taking row clicks away from
		// the ListView, and setClickable(false) leaves those clicks to the list.
		this.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		this.setClickable(false);
	}
	
	private void followClick(){
		// The request body is a JSON object whose one field, "userId", holds the friend's id.
		final JSONObject jsonObject= new JSONObject();
		try
		{
			jsonObject.put("userId", this.friend.getId());
		} catch (JSONException e)
		{	
			e.printStackTrace();
		}
		
		StringEntity se = null;
		try
		{
			// If the entity can't be built, se stays null and no request is sent.
			se = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e)
		{	
			e.printStackTrace();
		}
		 
		if (se != null)
		{
			final Map<String, Object> params = new HashMap<String, Object>();
			// "%entity" is AQuery's key for sending a raw HTTP entity as the request body instead
			// of form parameters.
			params.put("%entity", se);
			    
			
			AjaxCallback<String> cb = new AjaxCallback<String>() {
			    @Override
			    public void callback(String url, String object, AjaxStatus status) {
			    	
			    	// A negative code comes from a network-level failure, not an HTTP reply; it gets
			    	// the error toast too and leaves the follow state as it was.
			    	if(status.getCode() != HttpStatus.SC_OK)
					{
			    		Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), 1000).show();
					}else
					{
						// The button text is chosen from the flag before it is flipped. For
						// example, with following true the button shows the follow text, and the
						// flag then becomes false.
						if(friend.isFollowing()){
							follow.setText(getContext().getString(R.string.follow));
						}else{
							follow.setText(getContext().getString(R.string.unfollow));
						}
						friend.setFollowing(!friend.isFollowing());
						follow.invalidate();
					}
			    }
			    
			};
			
			// The endpoint follows the current flag, which changes only in the callback after a
			// 200 reply.
			if (this.friend.isFollowing()){
				cb.url(UrlUtil.getAbsoluteUrl("unfollow")).type(String.class);
				
			}else
			{
				cb.url(UrlUtil.getAbsoluteUrl("follow")).type(String.class);
			}

			cb.auth(SwitchApplication.getBasicAuth());
			cb.params(params);
			cb.header("Content-Type", "application/json");
			
			aq.ajax(cb);
			   
		}
	}
	
	
	public void setData(Friend data){
		
		this.friend = data;
		
		// Loads the avatar with memory and file caching; AQuery takes Float.MAX_VALUE as the ratio
		// that keeps the image's own aspect ratio.
		this.aq.id(this.avatar).image(UrlUtil.getAbsoluteMediaUrl(data.getThumb()), true, true, 0, 0, null, 0, Float.MAX_VALUE);
		
		this.userName.setText(data.getName());
		
		this.userLabel.setText(data.getEmail());
		
		this.labelPhotos.setText(String.valueOf(data.getPhotos()));
		this.labelVideos.setText(String.valueOf(data.getVideos()));
		
		// The button text matches the flag when the row is bound, so a recycled row doesn't keep
		// another person's state.
		if (friend.isFollowing()){
			follow.setText(this.getContext().getString(R.string.unfollow));
		}else{
			follow.setText("FOLLOW");
		}
		follow.invalidate();
	}
}
