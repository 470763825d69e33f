/*
 * Shows a paged, endlessly scrolling list of videos fetched as JSON from the given url, and
 * decorates its rows with rotating seal ads. Construction requests the seal ads first and asks for
 * page one only inside that callback, so rows always have a seals array to read, which is empty
 * when the request fails. buildList installs a fresh adapter and a scroll listener that appends
 * the next page when the last row comes into view, merging it into currentResult. reload resets to
 * page one and rebuilds through the same path.
 */
package com.weldetra.fragments.videos.area.videoList;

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
import com.weldetra.core.data.mapper.SpotVideosMapper;
import com.weldetra.core.data.model.SpotPictures;
import com.weldetra.core.data.model.SpotVideo;
import com.weldetra.core.data.model.SpotVideos;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoList extends RelativeLayout {

	private ListView list;
	/**
	 * Seal ads cycled across rows by getView; set once in init's first callback, where a failure
	 * leaves it an empty array rather than null.
	 */
	private JSONArray seals;
	/**
	 * The start index is random in 0..length inclusive; getView increments before reading and
	 * wraps, so with 4 seals a start of 4 becomes 5, then 0.
	 */
	private int sealIdx;
	private ListAdapter adapter;
	private AQuery aq;
	private final String url;
	private SpotPictures listData;
	/**
	 * Set while a next-page request is in flight, so the repeated onScroll calls at the list end
	 * send only one request; cleared in that request's callback whatever its outcome.
	 */
	private boolean loading;
	/**
	 * Holds every video loaded so far; each appended page replaces its videos array with the
	 * merged one, and its totals decide whether more pages exist.
	 */
	private SpotVideos currentResult;
	private View notFound;

	public VideoList(int layoutId, Context context, String url) {
		super(context);
		this.url = url;
		// Inflates the given layout into this view; the layout must contain the list, progress and
		// not_found views looked up later.
		inflate(getContext(), layoutId, this);

		FontManager.overrideFonts(getContext(), this);
		aq = new AQuery(this);
		init();
	}

	private void init() {
		notFound = findViewById(R.id.not_found);
		notFound.setVisibility(GONE);
		// Seal ads are requested first; the video request is nested in this callback, so it starts
		// only after seals is set.
		aq.auth(SwitchApplication.getBasicAuth())
				.ajax(UrlUtil.getAbsoluteUrl("adsense?type=round_seal"),
						JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								try {
									// If this fails, the rows are drawn without seals, and the
									// video list is still requested.
									seals = json.getJSONArray("ad");

								} catch (Exception e) {
									e.printStackTrace();
									seals = new JSONArray();
								}
								sealIdx = (int) Math.round(Math.random()
										* seals.length());
								// The list is looked up here rather than in init's body, so
								// buildList relies on this callback having run.
								list = (ListView) findViewById(R.id.list);
								findViewById(R.id.progress).setVisibility(
										VISIBLE);
								// Requests page one with perPage rows, e.g. url?h=10&pg=1.
								aq.auth(SwitchApplication.getBasicAuth()).ajax(
										VideoList.this.url + "?h=" + perPage
												+ "&pg=1", JSONObject.class,
										new AjaxCallback<JSONObject>() {
											@Override
											public void callback(String url,
													JSONObject json,
													AjaxStatus status) {
												if (json != null) {
													try {
														currentResult = SpotVideosMapper
																.mapResult(json);
														buildList(currentResult);
														// An empty first page shows the not-found view.
														if (currentResult
																.getVideos().length == 0)
															VideoList.this.notFound
																	.setVisibility(VISIBLE);

													} catch (JSONException e) {
														e.printStackTrace();
													}

													findViewById(
															R.id.progress)
															.setVisibility(GONE);
												} else {
													// A null response leaves the progress view visible
													// and adapter null until a reload.
													VideoList.this.notFound
															.setVisibility(VISIBLE);
												}
											}
										});
							}
						});
	}

	/**
	 * Page size sent as h; currentPage is the last page appended and is the base for the next
	 * request.
	 */
	int perPage = 10;
	int currentPage = 1;

	/**
	 * Each call replaces the adapter and the scroll listener, so after a reload the rows come from
	 * the new first page rather than the old merged array.
	 */
	private void buildList(final SpotVideos videos) {
		adapter = new ListAdapter(videos.getVideos());

		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Fires only when the last row is in view: with 30 rows and 5 visible, the first
				// visible row must be 25. It also needs no request pending and fewer videos loaded
				// than the reported total.
				if (firstVisibleItem == (totalItemCount - visibleItemCount)
						&& !VideoList.this.loading
						&& (currentResult.getTotalVideos() > currentResult.getVideos().length)) {
					loading = true;
					aq.auth(SwitchApplication.getBasicAuth())
							.ajax(url
									+ "?h="
									+ perPage
									+ "&pg="
									+ (VideoList.this.currentPage + 1),
									JSONObject.class,
									new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url,
												JSONObject json,
												AjaxStatus status) {
											SpotVideos result = null;
											try {
												if (json != null)
													result = SpotVideosMapper
															.mapResult(json);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											// A failed or unparsable page is asked for again on the
											// next scroll to the end.
											loading = false;
											if (result != null) {
												// The page counter advances only on a parsed page,
												// so a failed page keeps the same pg value.
												currentPage++;
												currentResult.setPagination(result
														.getPagination());
												// Merges the old and new arrays: 10 loaded plus 10
												// fetched gives 20, with the new page at indices 10
												// to 19.
												SpotVideo[] thumbs = new SpotVideo[currentResult
														.getVideos().length
														+ result.getVideos().length];

												for (int i = 0; i < currentResult
														.getVideos().length; i++) {
													thumbs[i] = currentResult
															.getVideos()[i];
												}
												for (int i = 0; i < result
														.getVideos().length; i++) {
													thumbs[currentResult.getVideos().length
															+ i] = result
															.getVideos()[i];
												}
												// currentResult and the adapter both get the merged
												// array, so the end-of-list check and the rows
												// agree.
												currentResult.setVideos(thumbs);
												adapter.setArray(thumbs);
												adapter.notifyDataSetChanged();
											}
										}
									});
				}
			}
		});
	}

	/**
	 * Resets to page one and empties the visible rows before the request, so stale rows disappear
	 * while loading; a null response leaves the progress view shown and the emptied rows in place.
	 */
	public void reload() {
		currentPage = 1;
		findViewById(R.id.progress).setVisibility(VISIBLE);
		notFound.setVisibility(GONE);
		if (adapter != null) {
			adapter.setArray(new SpotVideo[0]);
			adapter.notifyDataSetChanged();
		}
		aq.auth(SwitchApplication.getBasicAuth())
				.ajax(url + "?h=" + perPage + "&pg=" + currentPage,
						JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									try {
										currentResult = SpotVideosMapper
												.mapResult(json);
										buildList(currentResult);
										if (currentResult.getVideos().length == 0)
											notFound.setVisibility(VISIBLE);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									findViewById(R.id.progress).setVisibility(
											GONE);
								}
							}
						});
	}

	/**
	 * Adapter over a plain array; setArray swaps the array, and the caller must call
	 * notifyDataSetChanged.
	 */
	class ListAdapter extends BaseAdapter {
		private SpotVideo[] videos;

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
			// Row ids are the video ids.
			return videos[position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new Item(getContext());
			}
			// The seal advances on every getView call, so a row's seal depends on draw order, not
			// on its position, and scrolling back may show a different seal.
			sealIdx++;
			if (sealIdx >= seals.length())
				sealIdx = 0;
			JSONObject seal = null;
			try {

				// With no seals, sealIdx wraps to 0 and get(0) throws; the exception is swallowed
				// and the row gets a null seal.
				seal = (JSONObject) seals.get(sealIdx);
			} catch (Exception e) {
			}
			((Item) convertView).setData(videos[position], seal);

			return convertView;
		}

		public void setArray(SpotVideo[] videos) {
			this.videos = videos;
		}
	}
}
