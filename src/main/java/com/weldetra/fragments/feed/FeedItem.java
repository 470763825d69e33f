/*
 * Displays one row of the feed list: a thumbnail, date, title and highlight text. The layout and
 * child lookups happen once in the constructor, and setData rebinds the same views, so a ListView
 * can recycle the row for any entry.
 */
package com.weldetra.fragments.feed;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.core.data.model.Feed;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import nu.gardevan.util.Logger;

public class FeedItem extends RelativeLayout {

	private static final SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat formatOut = new SimpleDateFormat("dd.MMM.yyyy");

	private final AQuery aq;

	private final TextView labelDate;
	private final TextView labelTitle;
	private final TextView labelText;

	private final ImageView thumb;

	public FeedItem(final Context context) {
		super(context);

		inflate(getContext(), R.layout.feed_item, this);

		aq = new AQuery(this);

		thumb = (ImageView) findViewById(R.id.feed_item_thumb);
		labelDate = (TextView) findViewById(R.id.feed_item_label_date);
		labelTitle = (TextView) findViewById(R.id.feed_item_label_title);
		labelText = (TextView) findViewById(R.id.feed_item_label_text);

		FontManager.overrideFonts(getContext(), this);
	}

	public void setData(final Feed feed) {
		// Thumbnail paths are prefixed with "/feed" before UrlUtil turns them into an absolute
		// media URL.
		aq.id(thumb).image(UrlUtil.getAbsoluteMediaUrl("/feed" + feed.getThumb()));
		Logger.debug(feed.getDate());
		try {
			// Same date rendering as the detail view; on a parse failure the label keeps its old
			// text, which in a recycled row is the previous entry's date.
			labelDate.setText(formatOut.format(formatIn.parse(feed.getDate())).toLowerCase());
		} catch (final ParseException e) {
			e.printStackTrace();
		}
		labelTitle.setText(feed.getTitle());
		labelText.setText(feed.getHighlight());
	}

}
