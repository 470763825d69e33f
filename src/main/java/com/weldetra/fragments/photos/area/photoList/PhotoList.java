/*
 * Shows a paged list of photos fetched as JSON from a given URL, asking for perPage items per page
 * through the h and pg query parameters. The constructor inflates the caller's layout and requests
 * page 1. That answer reaches jsonCallback, which builds a fresh ListAdapter. Scrolling to the
 * last row requests the next page and appends it both to currentResult and to the adapter's array.
 * reload starts again from page 1 through the same callback.
 */
package com.weldetra.fragments.photos.area.photoList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.SpotPicturesMapper;
import com.weldetra.core.data.model.SpotPicture;
import com.weldetra.core.data.model.SpotPictures;
import com.weldetra.util.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoList extends RelativeLayout {
    private final AQuery aq;
    private final String url;
    private ListView list;
    private ListAdapter adapter;
    private SpotPictures listData;

    int perPage = 10;
    /**
     * Last page loaded successfully; only a mapped next-page response advances it.
     */
    int currentPage = 1;
    private SpotPictures currentResult;
    /**
     * Keeps the scroll listener to one next-page request at a time.
     */
    private boolean loading;
    private View notFound;

    public PhotoList(int layoutId, Context context, String url) {
        super(context);

        this.url = url;

        inflate(getContext(), layoutId, this);

        FontManager.overrideFonts(getContext(), this);

        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_AUTO);

        aq = new AQuery(this);

        init();
    }

    private void init() {
        list = (ListView) findViewById(R.id.list);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        notFound = findViewById(R.id.not_found);
        notFound.setVisibility(View.GONE);

        // AQuery calls jsonCallback on this object by name, so that method must stay public with
        // this signature. The first request is, for example, url?h=10&pg=1.
        aq.auth(SwitchApplication.getBasicAuth()).ajax(url + "?h=" + perPage + "&pg=" + currentPage, JSONObject.class, this, "jsonCallback");
    }

    /**
     * A null json, as after a failed request, shows the not-found view. Mapping errors are thrown
     * rather than caught here.
     */
    public void jsonCallback(String url, JSONObject json, AjaxStatus status) throws JSONException {
        if (json != null) {
            currentResult = SpotPicturesMapper.mapResult(json);

            // Each first-page result replaces the adapter, so the rows shown are exactly the
            // mapped photos.
            buildList(currentResult);
            findViewById(R.id.progress).setVisibility(View.GONE);

            if (currentResult.getPhotos().length == 0)
                notFound.setVisibility(View.VISIBLE);
        } else {
            notFound.setVisibility(View.VISIBLE);
        }
    }

    private void buildList(SpotPictures spotPictures) {
        adapter = new ListAdapter(spotPictures.getPhotos());
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Fires on every scroll step. The last row is visible when the first visible index
            // equals the total minus the visible count, for example index 15 with 20 rows and 5
            // visible. Requests stop once the loaded count reaches the server's total.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is reached
                if (firstVisibleItem == totalItemCount - visibleItemCount && !loading && currentResult.getTotalPhotos() > currentResult.getPhotos().length) {
                    // Set before the request, so later scroll events skip this branch until the
                    // callback clears it.
                    loading = true;
                    aq
                            .auth(SwitchApplication.getBasicAuth()).ajax(url + "?h=" + perPage + "&pg=" + (currentPage + 1), JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            SpotPictures data = null;
                            try {
                                if (json != null) data = SpotPicturesMapper.mapResult(json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A failed or unmappable page adds nothing; the next scroll to the end
                            // asks for it again.
                            loading = false;
                            if (data != null) {
                                // Advances only here, so page numbers stay in step with what was
                                // actually appended.
                                currentPage++;
                                currentResult.setPagination(data.getPagination());

                                // Appends by copying: 10 loaded plus 10 new gives a 20-element
                                // array holding the old photos at 0 to 9 and the new ones at 10 to
                                // 19. currentResult and the adapter then share that new array.
                                SpotPicture[] tmp = new SpotPicture[currentResult.getPhotos().length + data.getPhotos().length];
                                for (int i = 0; i < currentResult.getPhotos().length; i++) {
                                    tmp[i] = currentResult.getPhotos()[i];
                                }
                                for (int i = 0; i < data.getPhotos().length; i++) {
                                    tmp[currentResult.getPhotos().length + i] = data.getPhotos()[i];
                                }
                                currentResult.setPhotos(tmp);
                                adapter.setArray(tmp);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Resets to page 1 and empties the list, if one was built, but loading and currentResult are
     * left as they are until jsonCallback replaces them.
     */
    public void reload() {
        currentPage = 1;
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        notFound.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.setArray(new SpotPicture[0]);
            adapter.notifyDataSetChanged();
        }
        aq.auth(SwitchApplication.getBasicAuth()).ajax(url + "?h=" + perPage + "&pg=" + currentPage, JSONObject.class, this, "jsonCallback");
    }

    /**
     * Wraps a plain array that setArray swaps wholesale; callers must call notifyDataSetChanged
     * afterwards.
     */
    class ListAdapter extends BaseAdapter {

        private SpotPicture[] photos;

        public ListAdapter(SpotPicture[] photos) {
            this.photos = photos;
        }

        public int getCount() {
            return photos.length;
        }

        public Object getItem(int position) {
            return photos[position];
        }

        public long getItemId(int position) {
            // Row ids are the photo ids.
            return photos[position].getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is made only when none is recycled, so the analytics view is sent once per
            // created row, named from its position counted from 1. Recycled rows send nothing.
            if (convertView == null) {
                convertView = new Item(getContext());
                SwitchApplication.GATracker.sendView("photos_page_" + (position + 1));
            }
            ((Item) convertView).setData(photos[position]);
            return convertView;
        }

        public void setArray(SpotPicture[] photos) {
            this.photos = photos;
        }
    }
}
