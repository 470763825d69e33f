/*
 * Adapter that flattens a Spots result into list rows and puts the shared banner after the fourth
 * spot. While building, it also records each Spot's position among the spots alone. That lets a
 * click on a row be turned back into an index into spots.getSpots(), whatever row the banner
 * takes. getView makes or reuses a SpotListItem for spot rows and returns the banner view itself
 * for the banner row.
 */
package com.weldetra.fragments.spots.area.browser.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.weldetra.core.data.model.Ad;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.Spots;
import com.weldetra.ui.AutoBanner;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAdapter extends BaseAdapter {
	private final Context context;

	private final AutoBanner banner;
	private final ArrayList<Object> listObjects;

	/**
	 * Maps each Spot to its index among spot rows only; getSpotIndex looks it up with the Spot
	 * object a SpotListItem holds.
	 */
	private HashMap<Spot, Integer> spotIndexes;
	private Object object;
	private Spots spots;

	public ListAdapter(Context context, AutoBanner banner, Spots spots) {
		this.context = context;
		this.banner = banner;
		this.spots = spots;

		spotIndexes = new HashMap<Spot, Integer>();
		listObjects = new ArrayList<Object>();

		buildList();
	}

	private void buildList() {
		int validObjectCounter = 0;
		Object toAdd;

		/* add the spots, with the banner after the fourth one */
		for (int i = 0; i < spots.getSpots().length; i++) {
			toAdd = spots.getSpots()[i];
			listObjects.add(toAdd);

			// i == 3 is the fourth spot; with fewer than four spots or no banner, no banner row is
			// added. With six spots the rows are s0, s1, s2, s3, banner, s4, s5.
			if (i == 3 && banner != null) {
				listObjects.add(banner);
			}
		}

		// Counts only Spot rows, so in that example s4 at row 5 gets index 4, the same as its
		// place in the Spots array.
		for (int i = 0; i < listObjects.size(); i++) {
			toAdd = listObjects.get(i);

			if (toAdd instanceof Spot) {
				spotIndexes.put((Spot)listObjects.get(i), validObjectCounter);
				validObjectCounter++;

			}
		}
	}

	@Override
	public int getCount() {
		return listObjects.size();
	}

	@Override
	public Object getItem(int i) {
		return listObjects.get(i);
	}

	@Override
	public long getItemId(int i) {
		Object object = listObjects.get(i);
		// Spots use their own id as the item id; every other row uses its position.
		if (object instanceof Spot) return ((Spot)object).getId();
		else if (object instanceof Ad) return i;
		else return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		object = getItem(i);

		if (convertView == null) {
			convertView = createViewForItem(object);
		}
		else {

			// On a recycled view, any non-Spot row gets the one shared banner view.
			if (!(object instanceof Spot)) {
				return banner;
			}

			// A recycled view that is not a SpotListItem is replaced; one that is gets rebound to
			// this row's spot.
			if (!(convertView instanceof SpotListItem)) {
				convertView = createViewForItem(object);
			}

			((SpotListItem)convertView).update((Spot)object);
		}

		return convertView;
	}

	private View createViewForItem(Object object) {
		View view = null;

		// A type other than Spot, Ad or AutoBanner yields null.
		if (object instanceof Spot) view = new SpotListItem(context, (Spot)object);
		else if (object instanceof Ad) view = new SpotListAdItem(context, (Ad)object);
		else if (object instanceof AutoBanner) view = banner;

		return view;
	}

	public int getNextValidIndex(int index) {
		return index;
	}

	public int getPrevValidIndex(int index) {
		return index;
	}

	public int getSpotIndex(Spot spot) {
		// Unboxing the Integer throws NullPointerException for a Spot that is not in the map.
		return spotIndexes.get(spot);
	}
}
