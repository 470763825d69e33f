/*
 * Builds the info tab for one spot: the tip author and text, the type, extra information, the
 * friends who checked in, and an obstacle panel. Building it sends an analytics view event and
 * requests the spot's check-ins. When the reply arrives, it adds a profile thumbnail for each
 * entry and sets the friends title. A single button switches the obstacle panel between view mode
 * and edit mode. Leaving edit mode writes the edited obstacles back into the Spot object.
 */
package com.weldetra.fragments.spots.area.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.CommentsActivity;
import com.weldetra.activity.ProfileActivity;
import com.weldetra.core.data.model.Obstacle;
import com.weldetra.core.data.model.Spot;
import com.weldetra.ui.obstacle.ObstacleEditor;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Info extends RelativeLayout {

	private final AQuery aq;

	private final Spot spot;
	private RelativeLayout obstaclesHolder;
	private Button btnEditObstacles;
	private Button btnShowComments;

	private Obstacle[] currentSelection;
	private boolean editMode;

	private ObstacleEditor obstacleEditor;

	/**
	 * The layout is inflated into this view before prepare, because prepare looks up its children
	 * with findViewById.
	 */
	public Info(Context context, Spot spot) {
		super(context);
		this.spot = spot;
		inflate(context, R.layout.spots_info, this);
		FontManager.overrideFonts(context, this);
		aq = new AQuery(this);

		SwitchApplication.GATracker.sendEvent("app_interaction", "view", "screen_spot_info_"+spot.getName(), 0L);

		prepare();
	}

	private void prepare() {
		obstaclesHolder = (RelativeLayout) findViewById(R.id.spot_info_obstacles_editor_holder);

		btnEditObstacles = (Button) findViewById(R.id.spot_info_update);
		btnEditObstacles.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				onEditObstacles();
			}
		});

		btnShowComments = (Button) findViewById(R.id.spot_info_comments);
		btnShowComments.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getContext(), CommentsActivity.class);
				intent.putExtra("type", "spot");
				intent.putExtra("id", spot.getId());
				getContext().startActivity(intent);
			}
		});

		// When the tip has a name, the intro shows that name followed by the disse string;
		// otherwise the intro is blank.
		if (spot.getTip().getName().length() > 0) {
			((TextView) findViewById(R.id.spot_info_intro)).setText(spot.getTip().getName() + getContext().getString(R.string.disse));
		} else {
			((TextView) findViewById(R.id.spot_info_intro)).setText("");
		}

		if (spot.getTip().getComment().length() > 0) {
			((TextView) findViewById(R.id.spot_info_text)).setText(spot.getTip().getComment());
		} else {
			((TextView) findViewById(R.id.spot_info_text)).setText("");
		}
		
		((TextView) findViewById(R.id.spot_info_title)).setText(spot.getType());

		((TextView) findViewById(R.id.spot_more_info_text)).setText(spot.getInformation());
		((TextView) findViewById(R.id.spot_info_friends_title)).setText(getContext().getString(R.string.progress_loading));

		// The reply sets one of three titles: info_title3 when there is no object or no "comments"
		// array, info_title2 when the array is empty, and info_title1 otherwise.
		aq.auth(SwitchApplication.getBasicAuth()).ajax(UrlUtil.getAbsoluteUrl("spot/" + spot.getId() + "/checkins"),
				JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {

						JSONArray comments = null;
						if (object != null) {
							try {
								comments = object.getJSONArray("comments");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						if (comments != null) {
							ViewGroup list = (ViewGroup) findViewById(R.id.friends_holder);
							// An entry without an int userId or a string userThumb is skipped.
							// With 3 entries and 1 bad, 2 thumbnails appear, but the title still
							// counts all 3.
							for (int i = 0; i < comments.length(); i++) {
								Thumb thumb = null;
								try {
									thumb = new Thumb(getContext(), ((JSONObject) comments.get(i)).getInt("userId"), ((JSONObject) comments.get(i))
											.getString("userThumb"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (thumb != null) {
									list.addView(thumb);
								}
							}
							if (comments.length() > 0) {
								((TextView) findViewById(R.id.spot_info_friends_title)).setText(getContext().getString(R.string.info_title1));
							} else {
								((TextView) findViewById(R.id.spot_info_friends_title)).setText(getContext().getString(R.string.info_title2));
							}
						} else {
							((TextView) findViewById(R.id.spot_info_friends_title)).setText(getContext().getString(R.string.info_title3));
						}
					}
				});

		// The panel always starts in view mode.
		showObstaclesViewer();
	}

	/**
	 * Builds a fresh read-only editor each time. When the spot has no obstacles, the holder, the
	 * button text and editMode are all left as they were.
	 */
	private void showObstaclesViewer() {
		obstaclesHolder.setPadding((int) getResources().getDimension(R.dimen.defaultPadding), 0,
				(int) getResources().getDimension(R.dimen.defaultPadding), 0);
		obstacleEditor = new ObstacleEditor(getContext());
		if (spot.getObstacles() != null) {
			obstacleEditor.initViewMode(spot.getObstacles());
			obstaclesHolder.removeAllViews();
			obstaclesHolder.addView(obstacleEditor);
			editMode = false;
			btnEditObstacles.setText(getContext().getString(R.string.update_right_now));
		}
	}

	/**
	 * Zero padding here, against the default padding in view mode, gives the editor the full
	 * width.
	 */
	private void showObstaclesEditor() {
		obstaclesHolder.setPadding(0, 0, 0, 0);
		obstacleEditor = new ObstacleEditor(getContext());
		obstacleEditor.initEditor(spot.getObstacles());
		obstaclesHolder.removeAllViews();
		obstaclesHolder.addView(obstacleEditor);
		editMode = true;
		btnEditObstacles.setText(getContext().getString(R.string.save_and_return));
	}

	/**
	 * The button works as a toggle that editMode tracks; saving changes only the Spot object, and
	 * no request is sent from here.
	 */
	private void onEditObstacles() {
		if (editMode) {
			spot.setObstacles(obstacleEditor.getValue());
			showObstaclesViewer();
		} else {
			showObstaclesEditor();
		}
	}

	class Thumb extends FrameLayout {

		AQuery aq;

		/**
		 * Loads the thumbnail from the media URL; a tap opens ProfileActivity with the given user
		 * id.
		 */
		public Thumb(Context context, final int id, String thumbUrl) {
			super(context);
			inflate(context, R.layout.spots_pictures_thumb, this);
			aq = new AQuery(this);
			aq.id(R.id.picture_thumb_holder).image(UrlUtil.getAbsoluteMediaUrl(thumbUrl));
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), ProfileActivity.class);
					intent.putExtra("userId", id);
					getContext().startActivity(intent);
				}
			});
		}
	}

}
