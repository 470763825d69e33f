/*
 * Shows one feed entry chosen by an index into a Feeds array: its date, like count, text, title,
 * tags, a swipeable media pager and a row of paginator dots. The back and next buttons move the
 * index with wraparound and call setFeed, which rebinds every view and rebuilds both the dots and
 * the ViewPager for the newly chosen entry. The dots array is sized from the current entry's
 * media, and onPageSelected indexes into it, so it must be rebuilt before any page is highlighted.
 * Liking and Facebook sharing post JSON bodies through AQuery callbacks with basic auth, while
 * Twitter sharing goes through an intent.
 */
package com.weldetra.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.model.Feed;
import com.weldetra.core.data.model.Feeds;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedDetail extends LinearLayout implements ViewPager.OnPageChangeListener {

	private final FeedFragment feedFragment;

	private final AQuery aq;

	private final Feeds feeds;

	private final FeedList feedList;

	private final LinearLayout dotsHolder;

	private final LinearLayout.LayoutParams params;

	private ImageView[] dots;

	/**
	 * Feed dates arrive in formatIn's pattern and are rendered with formatOut, then lower-cased,
	 * so "2014-03-05 10:00:00" shows as "05.mar.2014" in an English locale.
	 */
	private static final SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat formatOut = new SimpleDateFormat("dd.MMM.yyyy");

	private Feed feed;

	/**
	 * Position in feeds.getFeeds() of the entry on screen; jumpPrev and jumpNext keep it between 0
	 * and length - 1.
	 */
	private int idx;

	public FeedDetail(final Context context, final FeedFragment feedFragment, final Feeds feeds, final int idx, final FeedList feedList) {
		super(context);

		this.feedFragment = feedFragment;
		this.feeds = feeds;
		this.feedList = feedList;
		this.idx = idx;

		// The layout is inflated into this view itself, so findViewById and the AQuery built next
		// can reach its children.
		inflate(getContext(), R.layout.feed_detail, this);
		FontManager.overrideFonts(getContext(), this);

		aq = new AQuery(this);
		aq.id(R.id.nav_back).clicked(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				jumpPrev();
			}
		});
		aq.id(R.id.nav_next).clicked(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				jumpNext();
			}
		});
		aq.id(R.id.nav_backtothelist).clicked(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				back();
			}
		});

		aq.id(R.id.share_facebook).clicked(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				shareFacebook();
			}
		});
		aq.id(R.id.share_twitter).clicked(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				shareTwitter();
			}
		});

		dotsHolder = (LinearLayout) findViewById(R.id.feed_detail_paginator);

		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, 3 on each side of every dot, so neighbouring dots sit 6 pixels
		// apart.
		params.setMargins(3, 0, 3, 0);

		// This must run last because setFeed reads dotsHolder and params, which are assigned just
		// above.
		setFeed();
	}

	/**
	 * Post on the user Facebook page.
	 */
	private void shareFacebook() {

		// A null token means there is no Facebook session, so nothing is sent.
		if (SwitchApplication.getFacebookToken() == null) {
			//
			// If we are disconnected from FB, do not try to share
			//
			Toast.makeText(getContext(), getContext().getString(R.string.toast_fb_offline), 1000).show();
		} else {

			// The body sent is {"socialShare":{"language":...,"facebook":{"accessToken":...}}}.
			final JSONObject socialShare = new JSONObject();
			try {
				socialShare.put("language", getContext().getString(R.string.shareLanguage));
				final JSONObject actor = new JSONObject();
				actor.put("accessToken", SwitchApplication.getFacebookToken());
				socialShare.put("facebook", actor);
			} catch (final JSONException e) {
				e.printStackTrace();
			}

			StringEntity entity = null;
			final JSONObject object = new JSONObject();
			try {
				object.put("socialShare", socialShare);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			try {
				entity = new StringEntity(object.toString());
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The entity is null only if building it threw, in which case the share is silently
			// skipped.
			if (entity != null) {
				final Map<String, Object> params = new HashMap<String, Object>();
				// "%entity" is AQuery's key for a raw request body, so the JSON is posted as-is
				// instead of as form fields.
				params.put("%entity", entity);

				final AjaxCallback<String> cb = new AjaxCallback<String>() {
					@Override
					public void callback(final String url, final String object, final AjaxStatus status) {
						// Only 200 is success; negative codes are AQuery network or transfer errors.
						if (status.getCode() != 200) {
							Toast.makeText(FeedDetail.this.getContext(), FeedDetail.this.getContext().getString(R.string.toast_error_try_again), 1000).show();
						} else {
							Toast.makeText(FeedDetail.this.getContext(), FeedDetail.this.getContext().getString(R.string.toast_feed_shared), 1000).show();
						}
					}
				};
				cb.url(UrlUtil.getAbsoluteUrl("feed/share")).type(String.class);
				cb.auth(SwitchApplication.getBasicAuth());
				cb.params(params);
				cb.header("Content-Type", "application/json");
				aq.ajax(cb);
			}
		}
	}

	/**
	 * Tries the Twitter app's compose activity by explicit class name; any exception, such as the
	 * app being absent, falls through to the mobile web compose page.
	 */
	public void shareTwitter() {
		final String message = getContext().getString(R.string.twitter_message_feed);
		try {
			final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
			getContext().startActivity(sharingIntent);
		} catch (final Exception e) {
			// The Twitter app is not installed. Open Twitter Website instead.
			final Intent i = new Intent();
			i.putExtra(Intent.EXTRA_TEXT, message);
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));
			getContext().startActivity(i);
		}
	}

	/**
	 * Jump to the previous feed.
	 */
	private void jumpPrev() {
		// Wraps from the first entry to the last: with 5 feeds, idx 0 becomes -1 and is reset to
		// 4.
		if (--idx < 0) {
			idx = feeds.getFeeds().length - 1;
		}
		setFeed();
	}

	/**
	 * Jump to the next feed.
	 */
	private void jumpNext() {
		// Wraps from the last entry to the first: with 5 feeds, idx 4 becomes 5 and is reset to 0.
		if (++idx >= feeds.getFeeds().length) {
			idx = 0;
		}
		setFeed();
	}

	/**
	 * Jump back to the feed list.
	 */
	private void back() {
		feedFragment.showFeedList();
	}

	/**
	 * Set the data for the feed detail.
	 */
	private void setFeed() {
		// Every view below is rebound from this entry, so navigation only needs to change idx and
		// call setFeed.
		feed = feeds.getFeeds()[idx];

		try {
			// If parsing fails, the exception is only printed and the date view keeps whatever
			// text it already had.
			aq.id(R.id.feed_detail_date).text(formatOut.format(formatIn.parse(feed.getDate())).toLowerCase());
		} catch (final ParseException e) {
			e.printStackTrace();
		}

		aq.id(R.id.feed_detail_likes).text(String.valueOf(feed.getLikes()));
		// The listener reads the feed field when clicked, so one listener serves whichever entry
		// is current; it posts {"type":"PHOTO","id":...} to the like endpoint.
		aq.id(R.id.feed_detail_likes).clicked(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				JSONObject object = new JSONObject();
				try {
					object.put("type", "PHOTO");
					object.put("id", feed.getId());
				} catch (final JSONException e) {
					e.printStackTrace();
				}
				StringEntity entity = null;
				try {
					entity = new StringEntity(object.toString());
				} catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (entity != null) {
					final Map<String, Object> params = new HashMap<String, Object>();
					params.put("%entity", entity);

					final AjaxCallback<String> cb = new AjaxCallback<String>() {
						@Override
						public void callback(final String url, final String object, final AjaxStatus status) {
							if (status.getCode() != 200) {
								Toast.makeText(FeedDetail.this.getContext(), FeedDetail.this.getContext().getString(R.string.toast_error_try_again), 1000).show();
							} else {
								// Update the like status
								if (feed.isLiked()) {
									// Toggles the like locally after the server accepts it: 7
									// likes with isLiked false becomes 8 and liked, and a second
									// click returns it to 7 and unliked.
									feed.setLikes(feed.getLikes() - 1);
								} else {
									feed.setLikes(feed.getLikes() + 1);
								}
								aq.id(R.id.feed_detail_likes).text(String.valueOf(feed.getLikes()));
								feed.setLiked(!feed.isLiked());
							}
						}
					};
					cb.url(UrlUtil.getAbsoluteUrl("like")).type(String.class);
					cb.auth(SwitchApplication.getBasicAuth());
					cb.params(params);
					cb.header("Content-Type", "application/json");
					aq.ajax(cb);
				}

			}
		});

		aq.id(R.id.feed_detail_text).text(feed.getText());
		aq.id(R.id.feed_detail_title).text(feed.getTitle());
		final StringBuilder stringBuilder = new StringBuilder();
		// Each tag is followed by three spaces, so tags {"a","b"} display as "a   b   ".
		for (int i = 0; i < feed.getTags().length; i++) {
			stringBuilder.append(feed.getTags()[i] + "   ");
		}
		aq.id(R.id.feed_detail_tags).text(stringBuilder);

		// Build the paginator
		dots = new ImageView[feed.getMedia().length];

		// Clears the previous entry's dots, because new ones are appended on every setFeed.
		dotsHolder.removeAllViews();

		for (int i = 0; i < dots.length; i++) {
			dots[i] = new ImageView(getContext());
			dots[i].setLayoutParams(params);
			dotsHolder.addView(dots[i]);
		}

		// The new pager starts on page 0, so the first dot is lit to match.
		updateMediaPage(0);

		buildMedia(feed);
	}

	/**
	 * Builds a fresh ViewPager for each entry and replaces the holder's contents with it; the
	 * adapter creates one FeedMediaView per media item.
	 */
	private void buildMedia(final Feed feed) {
		final ViewPager pager = new ViewPager(getContext());
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return feed.getMedia().length;
			}

			@Override
			public boolean isViewFromObject(final View view, final Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(final ViewGroup container, final int position) {
				final FeedMediaView media = new FeedMediaView(getContext(), feed.getMedia()[position]);
				container.addView(media);
				// The page view itself serves as the adapter's key object, which is why
				// isViewFromObject compares by identity.
				return media;
			}

			@Override
			public void destroyItem(final ViewGroup container, final int position, final Object object) {
				((FeedMediaView) object).dispose();
			}
		});
		// Routes page changes to onPageSelected so the dots follow the swiping.
		pager.setOnPageChangeListener(this);

		((RelativeLayout) findViewById(R.id.feed_detail_holder)).removeAllViews();
		((RelativeLayout) findViewById(R.id.feed_detail_holder)).addView(pager);
	}

	/**
	 * Required by OnPageChangeListener; only page selection matters here.
	 */
	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
		updateMediaPage(position);
	}

	/**
	 * Lights the dot at the given index and dims the rest: with 3 dots and page 1 the result is
	 * off, on, off.
	 */
	private void updateMediaPage(final int page) {
		for (int i = 0; i < dots.length; i++) {
			if (i == page) {
				dots[i].setImageResource(R.drawable.feed_detail_paginator_on);
			} else {
				dots[i].setImageResource(R.drawable.feed_detail_paginator_off);
			}
		}
		// Asks for a new layout pass after the dot images change.
		dotsHolder.requestLayout();
	}
}
