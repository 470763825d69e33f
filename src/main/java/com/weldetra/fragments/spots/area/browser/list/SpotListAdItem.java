/*
 * Row view for an ad: it inflates its layout, loads the ad's image from the media URL into the
 * banner view, and keeps the ad so a click can read its link.
 */
package com.weldetra.fragments.spots.area.browser.list;

import android.content.Context;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.core.data.model.Ad;
import com.weldetra.util.UrlUtil;

public class SpotListAdItem extends RelativeLayout {
	private final AQuery aq;
	private Ad ad;

	public SpotListAdItem(Context context, Ad ad) {
		super(context);

		inflate(context, R.layout.spots_list_ad_item, this);

		aq = new AQuery(this);
		update(ad);
	}

	public void update(Ad ad) {
		this.ad = ad;

		aq.id(R.id.spots_list_item_banner).image(UrlUtil.getAbsoluteMediaUrl(ad.getImg()), true, false);
	}

	public Ad getAd() {
		return ad;
	}
}
