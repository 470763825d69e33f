/*
 * Shows one person's header and a five-column grid of their videos, plus a detail panel for a
 * tapped video. init stores the friend and puts a PeopleItem header into gridHolder. It then
 * requests that user's videos, and jsonCallback appends a GridView below the header. Tapping a
 * thumbnail fills the detail panel with the friend's name, place and the video's screen image.
 * Tapping that image starts VideoPlayerActivity. The friend and videos fields are shared between
 * the callback and the click handlers, and each is replaced on every init or answer.
 */
package com.weldetra.fragments.videos.area.people;

import android.content.Context;
import android.content.Intent;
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
import com.weldetra.activity.VideoPlayerActivity;
import com.weldetra.core.data.mapper.SpotVideosMapper;
import com.weldetra.core.data.model.Friend;
import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.core.data.model.SpotVideos;
import com.weldetra.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleDetail implements AdapterView.OnItemClickListener {

    private final People people;
    private final View detail;
    private GridView grid;
    private final AQuery aq;
    private SpotVideos pageData;
    private final LinearLayout gridHolder;
    private SpotVideo[] videos;
    /**
     * The person passed to the latest init. jsonCallback checks answers against this person's URL,
     * and onItemClick fills the detail header from it.
     */
    private Friend friend;

    public PeopleDetail(People people) {
        this.people = people;
        gridHolder = (LinearLayout)people.findViewById(R.id.photos_people_grid);
        // Kept hidden until init shows a person.
        gridHolder.setVisibility(View.GONE);

        detail = people.findViewById(R.id.spot_pictures_detail);
        // Kept hidden until a grid item is tapped. The back button hides it again.
        detail.setVisibility(View.GONE);
        this.aq = new AQuery(people);
    }

    public void init(Friend data) {
        
        this.friend = data;
        
        PeopleItem item = new PeopleItem(people.getContext());
        item.setData(data);
        gridHolder.setVisibility(View.VISIBLE);
        // Clears the previous person's header and grid. Without this, a new header and grid would
        // pile up under the old ones.
        gridHolder.removeAllViews();
        gridHolder.addView(item);
        
        // The listener is set again on every init. It hides only the detail panel and leaves the
        // header and grid in place.
        people.findViewById(R.id.video_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detail.setVisibility(View.GONE);
            }
        });
        
        
        // For example, friend id 7 requests "user/7/videos?h=100&pg=1".
        aq.auth(SwitchApplication.getBasicAuth())
         .ajax(UrlUtil.getAbsoluteUrl("user/"+data.getId()+"/videos?h=100&pg=1"), JSONObject.class, this, "jsonCallback");
    }

    /**
     * Invoked by AQuery by method name; a null response leaves only the header shown, and an
     * answer for a person shown earlier is dropped.
     */
    public void jsonCallback(String url, JSONObject object, AjaxStatus status) throws JSONException {
        // The URL is rebuilt the same way init builds it, so a change to the path or query must be
        // made in both places.
        if(object != null && url.equals(UrlUtil.getAbsoluteUrl("user/"+friend.getId()+"/videos?h=100&pg=1"))) {
            pageData = SpotVideosMapper.mapResult(object);
            buildList(pageData);
        }
    }

    private void buildList(SpotVideos data) {
        // A new grid is built for each answer and added after the header that init placed.
        grid = new GridView(people.getContext());
        grid.setNumColumns(5);
        grid.setOnItemClickListener(this);
        gridHolder.addView(grid);
        // The adapter, onItemClick and the play listener all index this array by position.
        this.videos = data.getVideos();
        grid.setAdapter(new ListAdapter(videos));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        detail.setVisibility(View.VISIBLE);
        aq.id(R.id.avatar_image).image(UrlUtil.getAbsoluteMediaUrl(friend.getThumb()));
        aq.id(R.id.picture_detail_username).text(friend.getName());
        aq.id(R.id.picture_detail_location).text(friend.getCity()+", "+ friend.getState());
        aq.id(R.id.video_detail_image).image(UrlUtil.getAbsoluteMediaUrl(videos[position].getScreen()));
        // Replaced on each tap, so the image always plays the video tapped last.
        people.findViewById(R.id.video_detail_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(people.getContext(), VideoPlayerActivity.class);
                intent.putExtra("videoUrl", UrlUtil.getAbsoluteMediaUrl(videos[position].getUrl()));
                intent.putExtra("exitOnCompletion", true);
                people.getContext().startActivity(intent);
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
            // Reuses a recycled Thumb and builds a new one only when none is given.
            if(convertView == null) {
                convertView = new Thumb(people.getContext());
            }
            ((Thumb)convertView).setData(videos[position]);
            return convertView;
        }



        /**
         * A grid cell that inflates the thumbnail layout and loads the video's thumb image through
         * its own AQuery.
         */
        class Thumb extends FrameLayout {
            AQuery aq;

            public Thumb(Context context) {
                super(context);
                inflate(context, R.layout.spots_video_thumb, this);
                aq = new AQuery(this);
            }

            public void setData(SpotVideo data) {
                aq.id(R.id.picture_thumb_holder).image(UrlUtil.getAbsoluteMediaUrl(data.getThumb()));
            }
        }
    }
}
