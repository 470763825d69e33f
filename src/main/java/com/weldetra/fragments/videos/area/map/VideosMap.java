/*
 * Shows video spots near the shared map position and lets the user open one spot's videos. The
 * constructor requests nearby spots and clears the shared Map singleton. mapCallback gives the
 * result to that map and installs a handler, so tapping a marker calls showSpot. showSpot focuses
 * the map and slides the main panel up; when that slide ends, loadSpot fetches the spot's videos,
 * which spotCallback turns into a four-column grid. Tapping a cell opens a detail overlay for that
 * video, and tapping the viewport while the panel is open slides it back down through close.
 */
package com.weldetra.fragments.videos.area.map;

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
import com.weldetra.core.data.mapper.SpotVideosMapper;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.core.data.model.SpotVideos;
import com.weldetra.core.data.model.Spots;
import com.weldetra.fragments.videos.area.videoList.Item;
import com.weldetra.ui.Map;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;
import com.weldetra.util.Utils;

import nu.gardevan.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VideosMap extends RelativeLayout implements
    AdapterView.OnItemClickListener {

    /**
     * main is the sliding panel, viewport the map area it uncovers, and detail the overlay for a
     * single video.
     */
    private final View main, viewport, detail;
    /**
     * Set true as soon as showSpot starts the slide and false only when close's animation ends.
     * The viewport click reads it to decide whether to close.
     */
    private boolean open;
    private int currentIdx;
    private Spots spots;
    private Spot currentSpot;
    private SpotVideos pageData;
    private final AQuery aq;
    private GridView grid;

    public VideosMap(Context context) {
        super(context);

        inflate(getContext(), R.layout.videos_map, this);
        FontManager.overrideFonts(getContext(), this);

        aq = new AQuery(this);
        // The coordinates are read from the singleton when the view is constructed. AQuery calls
        // the public method named mapCallback on this object by name, so renaming that method
        // breaks the reply.
        aq.auth(SwitchApplication.getBasicAuth()).ajax(
                UrlUtil.getAbsoluteUrl("spot/near?lat="
                        + Map.getInstance().getLat() + "&lon="
                        + Map.getInstance().getLon()
                        + "&r=50&h=20&type=all"), JSONObject.class, this,
                "mapCallback");
        // Cleared right after the request goes out, so earlier markers disappear while the nearby
        // list loads.
        Map.getInstance().clear();

        main = findViewById(R.id.main);
        viewport = findViewById(R.id.viewport);
        detail = findViewById(R.id.spot_pictures_detail);
        // Stays hidden until a grid cell is tapped.
        detail.setVisibility(GONE);
        detail.setOnTouchListener(new OnTouchListener() {

            // Returning true keeps touches on the overlay from the views under it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.video_detail_back).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        detail.setVisibility(GONE);

                    }
                });
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // main's height is known only after layout. Moving main down by that
                        // height with zero duration parks it fully below its place before it is
                        // first seen.
                        Utils.removeLayoutListener(VideosMap.this, this);

                        ObjectAnimator
                                .ofFloat(main, "translationY",
                                        main.getHeight())
                                .setDuration(0).start();
                    }
                });

        viewport.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (open)
                    close();
            }
        });
    }

    /** Animates view back */
    private void close() {
        // Slides main down by its own height, returning it to the parked position set after
        // layout, over the same 250 ms the opening slide takes.
        ObjectAnimator a = ObjectAnimator
                .ofFloat(main, "translationY", main.getHeight())
                .setDuration(250);
        a.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            // The grid is removed only after the panel is off screen, so it does not vanish
            // mid-slide; the next showSpot builds a new one.
            @Override
            public void onAnimationEnd(Animator animator) {
                ((ViewGroup) findViewById(R.id.holder)).removeAllViews();

                open = false;

                // Restore the map viewport to the full view size
                Map.getInstance().onViewportSizeChanged(main.getWidth(),
                        main.getHeight());
                // Called after the full-size viewport is restored, so the map leaves the focused
                // spot with its whole view available again.
                Map.getInstance().unfocus();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });
        a.start();
    }

    public void mapCallback(String url, JSONObject json, AjaxStatus status)
            throws JSONException {
        try {
            // On a failed or unparsable answer spots stays null: the spinner goes, an error shows
            // and the map is left as it is.
            if (json != null) spots = SpotMapper.mapResult(json);
        } catch (JSONException e) {
            Logger.debug(e.toString());
            e.printStackTrace();
        }
        (findViewById(R.id.progress)).setVisibility(GONE);
        if (spots == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.toast_error_try_again), Toast.LENGTH_SHORT).show();
            return;
        }
        // initialize map
        Map.getInstance().setList(spots, Map.VIDEOS);
        // The handler receives the tapped Spot in msg.obj. It is installed only after spots is
        // known to be non-null, and showSpot, which reads spots, is called only from here.
        Map.getInstance().setMarkerHandler(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                showSpot((Spot) msg.obj);
            }
        });
    }

    private void showSpot(final Spot spot) {
        currentSpot = spot;
        // Gives the map the viewport's size instead of the full view's while the panel is up;
        // close sets the full size again.
        Map.getInstance().onViewportSizeChanged(viewport.getWidth(),
                viewport.getHeight());
        // Stays 0 if no entry equals the tapped spot. For example, with spots [A, B, C] a tap on B
        // gives 1.
        currentIdx = 0;
        for (int i = 0; i < spots.getSpots().length; i++) {
            if (spots.getSpots()[i].equals(spot)) {
                currentIdx = i;
                break;
            }
        }

        // Focus the map on the selected spot
        Map.getInstance().focus(currentIdx);

        ObjectAnimator o = ObjectAnimator
                .ofFloat(main, "translationY", 0).setDuration(250);

        // The rise starts 500 ms after the focus call and lasts 250 ms, so the videos request goes
        // out about 750 ms after the tap.
        o.setStartDelay(500);

        o.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                loadSpot();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });

        o.start();

        // The list spinner appears at once and is hidden by spotCallback when the reply arrives.
        findViewById(R.id.progressList).setVisibility(View.VISIBLE);
        open = true;
    }

    private void loadSpot() {
        // Only the first page is requested, and spotCallback is matched by name, as mapCallback
        // is.
        aq.auth(SwitchApplication.getBasicAuth()).ajax(
                UrlUtil.getAbsoluteUrl("spot/" + currentSpot.getId() + "/videos?h=100&pg=1"),
                JSONObject.class, this, "spotCallback");
        SwitchApplication.GATracker.sendEvent("app_interaction", "view", "screen_videos_spot_" + currentSpot.getName(), 0L);
    }

    public void spotCallback(String url, JSONObject json, AjaxStatus status)
            throws JSONException {
        // On a null reply, pageData keeps its earlier value and no grid is built, but the spinner
        // is hidden either way.
        if (null != json) {
            pageData = SpotVideosMapper.mapResult(json);
            buildGrid(pageData);
        }
        (findViewById(R.id.progressList)).setVisibility(GONE);
    }

    private void buildGrid(SpotVideos pageData) {
        grid = new GridView(getContext());
        grid.setNumColumns(4);
        grid.setGravity(Gravity.CENTER);
        grid.setOnItemClickListener(this);
        ((ViewGroup) findViewById(R.id.holder)).removeAllViews();
        ((ViewGroup) findViewById(R.id.holder)).addView(grid);
        // onItemClick indexes pageData.getVideos() by the clicked position, which matches only
        // because the adapter wraps that same array.
        grid.setAdapter(new GridAdapter(pageData.getVideos()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        detail.setVisibility(VISIBLE);
        // Each tap builds a new Item and replaces the container's content, so one video detail
        // exists at a time. The back button hides the overlay but leaves the item until the next
        // tap.
        Item item = new Item(getContext());
        item.setData(pageData.getVideos()[position], null);
        ((ViewGroup) findViewById(R.id.container)).removeAllViews();
        ((ViewGroup) findViewById(R.id.container)).addView(item);
    }

    class GridAdapter extends BaseAdapter {
        private final SpotVideo[] videos;

        public GridAdapter(SpotVideo[] videos) {
            this.videos = videos;
        }

        @Override
        public int getCount() {
            return videos.length;
        }

        @Override
        public Object getItem(int idx) {
            return videos[idx];
        }

        @Override
        public long getItemId(int idx) {
            // Uses the video's own id as the grid item id.
            return videos[idx].getId();
        }

        @Override
        public View getView(int idx, View convertView, ViewGroup parent) {
            // Recycled views are always Thumbs, since this adapter creates no other kind, and
            // setData replaces the image the view showed before.
            View rep = convertView;
            if (rep == null) {
                rep = new Thumb(getContext());
            }
            ((Thumb) rep).setData(videos[idx]);
            return rep;
        }

        /**
         * A grid cell that loads a video's thumbnail image through its own AQuery.
         */
        class Thumb extends FrameLayout {
            AQuery aq;

            public Thumb(Context context) {
                super(context);
                inflate(context, R.layout.spots_pictures_thumb, this);
                aq = new AQuery(this);
            }

            public void setData(SpotVideo video) {
                aq.id(R.id.picture_thumb_holder)
                        .image(UrlUtil.getAbsoluteMediaUrl(video.getThumb()));
            }
        }

    }
}
