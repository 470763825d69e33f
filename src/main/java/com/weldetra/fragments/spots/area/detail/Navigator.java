/*
 * Provides a bar of four buttons that forward to a Detail and a Tag. Previous and next move the
 * spot in Detail first and then step the banner in Tag. Back to the list and get route call Detail
 * only.
 */
package com.weldetra.fragments.spots.area.detail;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.weldetra.R;
import com.weldetra.util.FontManager;

public class Navigator extends RelativeLayout {
	
	private final Tag tag;
	private final Detail detail;

	/**
	 * The fonts are overridden last, after the layout is inflated, so every button gets them.
	 */
	public Navigator(Context context, Detail detail, Tag tag) {
		super(context);
		this.detail = detail;
		this.tag = tag;
		
		inflate(getContext(), R.layout.spots_navigator, this);
		
		Button btnPrev = (Button) findViewById(R.id.nav_back);
		Button btnBack = (Button) findViewById(R.id.nav_backtothelist);
		Button btnNext = (Button) findViewById(R.id.nav_next);
		View btnRoute = findViewById(R.id.nav_getroute);
		
		btnPrev.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goPrev();
			}
		});
		
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();				
			}
		});
		
		btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goNext();
			}
		});
		
		btnRoute.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getRoute();				
			}
		});
		
		FontManager.overrideFonts(getContext(), this);
	}
	
	private void goPrev(){
		detail.goPrev();
		// The banner steps after the spot; Tag ignores the step while its banner list has not arrived.
		tag.loadPrev();

	}
	
	private void goBack(){
		detail.goBack();

	}
	
	/**
	 * The same order as goPrev: first the spot, then the banner.
	 */
	private void goNext(){
		detail.goNext();
		tag.loadNext();

	}
	
	private void getRoute(){
		detail.getRoute();
	}

}
