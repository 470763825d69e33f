/*
 * Row view for one spot, showing its thumbnail, its name with the distance, its address and its
 * location. The constructor and update both bind a Spot, so a recycled row can be rebound. getSpot
 * returns the spot bound last, which SpotList uses on a click.
 */
package com.weldetra.fragments.spots.area.browser.list;

import android.content.Context;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.core.data.model.Spot;
import com.weldetra.util.UrlUtil;

import java.text.DecimalFormat;

public class SpotListItem extends RelativeLayout {
	private final AQuery aq;

	private Spot spot;

	/**
	 * Groups thousands and drops decimals, so 12345 prints as "12,345" with the locale's
	 * separator.
	 */
	private static final DecimalFormat formatter = new DecimalFormat("###,###");

	public SpotListItem(Context context, Spot spot) {
		super(context);

		inflate(context, R.layout.spots_list_item, this);

		aq = new AQuery(this);
		update(spot);
	}

	public void update(Spot spot) {
		// Stored first so getSpot matches what the row shows after a rebind.
		this.spot = spot;
		// The thumbnail is loaded only when the spot has a thumb annotation; otherwise the icon
		// holder is left as it was.
		if (spot.getThumbAnnotation() != null) {
			aq.id(R.id.spots_list_item_icon_holder).image(UrlUtil.getAbsoluteMediaUrl(spot.getThumb()), true, true, findViewById(R.id.spots_list_item_icon_holder).getWidth(), R.drawable.spots_list_item_icon);
		}

		// Over 1000 metres the distance shows in km (1500 as "2km"); 1000 or less gets "m".
		aq.id(R.id.spots_list_item_title).text(spot.getName() + " (" + formatter.format(spot.getDistance() > 1000 ? spot.getDistance() / 1000 : spot.getDistance()) + (spot.getDistance() > 1000 ? "km" : "m") + ")");
		aq.id(R.id.spots_list_item_address).text(spot.getAddress());

		aq.id(R.id.spots_list_item_location).text(spot.getLocation());
	}

	public Spot getSpot() {
		return spot;
	}
}
