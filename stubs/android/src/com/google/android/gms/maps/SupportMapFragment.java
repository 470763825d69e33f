// Stand-in for the maps library: a fragment showing a plain map-coloured area, with one GoogleMap holding its state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private static final int LAND_COLOUR = 0xFFE8E4D8;

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(LAND_COLOUR);
        return view;
    }

    public GoogleMap getMap() {
        if (map == null)
            map = new GoogleMap(this);
        return map;
    }
}
