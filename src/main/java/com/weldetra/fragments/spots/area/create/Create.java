/*
 * Builds the form for adding a new spot and posts it as JSON to the "spot" endpoint. When the view
 * is prepared, the user's current location is reverse-geocoded to prefill the address, locality
 * fields and map marker. The address button re-geocodes whatever the user typed. The four toggle
 * buttons act as one radio group that sets the spot type. Submission needs a title and a resolved
 * address. The result comes back through submitCallback, which returns the area to the spot
 * browser.
 */
package com.weldetra.fragments.spots.area.create;

import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.fragments.spots.SpotsFragment;
import com.weldetra.fragments.spots.area.AreaManager;
import com.weldetra.ui.Map;
import com.weldetra.ui.RankThis;
import com.weldetra.ui.obstacle.ObstacleButton;
import com.weldetra.ui.obstacle.ObstacleEditor;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Create extends Fragment implements CompoundButton.OnCheckedChangeListener {

	private View viewFragment;
	private final AQuery aq;
	private final SpotsFragment spotsFragment;
	private final AreaManager areaManager;
	private View addressHolder;
	private EditText addressField, titleField, infoField;
	private ToggleButton typeRadios[];
	private String spotType;
	/**
	 * Indexed the same way as typeRadios, so the checked toggle's array position picks the type
	 * string sent as "type".
	 */
	private String spotTypes[] = { "PUBLIC_PLACE", "PRIVATE_PLACE", "SKATEPARK", "HIDDEN_SPOT" };
	private String country;
	private String city;
	private String state;
	/**
	 * Non-null only after a geocoder lookup succeeds, and submit refuses to send while it is null;
	 * the request's coordinates come from this object, not from the text field.
	 */
	private Address address;
	private ImageButton addressSubmit;
	private ObstacleEditor obstaclesEditor;
	private RankThis rankthis;
	private View fieldsHolder;
	private ProgressDialog progressBar;
	private Button btSubmit;
	private ObstacleButton[] obstacles;

	public Create(SpotsFragment spotsFragment, AreaManager areaManager) {
		this.spotsFragment = spotsFragment;
		this.areaManager = areaManager;
		aq = new AQuery(this.getView());
		SwitchApplication.GATracker.sendView("screen_spot_add");
	}

	/**
	 * Passes null for both collaborators, yet prepare and submitCallback call areaManager.
	 */
	public Create() {
		this(null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewFragment = inflater.inflate(R.layout.spots_create, null);
		prepare();
		return viewFragment;
	}

	private void prepare() {
		addressHolder = viewFragment.findViewById(R.id.create_address);
		addressField = (EditText) viewFragment
				.findViewById(R.id.create_address_field);
		titleField = (EditText) viewFragment
				.findViewById(R.id.create_title_field);
		infoField = (EditText) viewFragment
				.findViewById(R.id.spot_create_info);
		addressSubmit = (ImageButton) viewFragment
				.findViewById(R.id.create_address_button);
		obstaclesEditor = (ObstacleEditor) viewFragment
				.findViewById(R.id.obstacles_editor);

		rankthis = (RankThis) viewFragment.findViewById(R.id.rankthis);
		rankthis.setCreateMode(true);

		// The array order is radio1, radio3, radio2, radio4, so index 1 (PRIVATE_PLACE) belongs to
		// radio3 and index 2 (SKATEPARK) to radio2.
		typeRadios = new ToggleButton[4];
		typeRadios[0] = (ToggleButton) viewFragment
				.findViewById(R.id.spot_create_radio1);
		typeRadios[1] = (ToggleButton) viewFragment
				.findViewById(R.id.spot_create_radio3);
		typeRadios[2] = (ToggleButton) viewFragment
				.findViewById(R.id.spot_create_radio2);
		typeRadios[3] = (ToggleButton) viewFragment
				.findViewById(R.id.spot_create_radio4);

		// All four toggles share this fragment as listener; onCheckedChanged keeps at most one of
		// them checked.
		for (int i = 0; i < typeRadios.length; i++) {
			typeRadios[i].setOnCheckedChangeListener(this);
		}
		addressSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAddress();
			}
		});

		fieldsHolder = viewFragment.findViewById(R.id.create_fields);

		obstaclesEditor.initBlankEditor();
		btSubmit = (Button) viewFragment
				.findViewById(R.id.spot_create_btn_submit);
		btSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// Set address by user location
		Geocoder geo = new Geocoder(getActivity());
		List<Address> list;
		// Cleared first so that a failed reverse lookup leaves submit blocked until updateAddress
		// succeeds.
		address = null;
		try {
			// Reverse lookup of the stored user position, asking for at most one result.
			list = geo.getFromLocation(
					SwitchApplication.getUserAddress().getLatitude(),
					SwitchApplication.getUserAddress().getLongitude(), 1);
			// With no result the form fields stay hidden and only the address text is cleared.
			if (list.size() > 0) {
				address = list.get(0);
				addressField.setText(address.getThoroughfare() + ", "
						+ address.getFeatureName());
				city = address.getLocality();
				state = address.getAdminArea();
				country = address.getCountryCode();

				fieldsHolder.setVisibility(View.VISIBLE);
				Map.getInstance().addSpotAt(
						SwitchApplication.getUserAddress().getLatitude(),
						SwitchApplication.getUserAddress().getLongitude());
				// The area is resized only after a location has been placed on the map.
				areaManager.setAreaWeight(0.5f, false);
				areaManager.setAreaHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				addressField.setText("");
			}
		} catch (Exception e) {
			// Any failure here, such as geocoder I/O or a missing user position, is only logged;
			// address stays null.
			e.printStackTrace();
		}
		// Runs last so that the fonts reach every view inflated above.
		FontManager.overrideFonts(getActivity(), viewFragment);
	}

	private void submit() {
		// The title and a looked-up address are checked here; the request reads the address's
		// position.
		if (titleField.getText().toString().length() == 0) {
			Toast.makeText(getActivity(),
					getString(R.string.toast_title_cannot_be_blank), 1000)
					.show();
		} else if (address == null) {
			Toast.makeText(getActivity(),
					getString(R.string.photo_where_is_this_place), 1000).show();
		} else {
			progressBar = new ProgressDialog(getActivity());
			progressBar.setCancelable(false);
			progressBar.setMessage(getString(R.string.progress_sending));
			progressBar.show();

			// org.json drops a key when put with null, so an unset city, state, country or type is
			// left out of the body.
			JSONObject json = new JSONObject();
			try {
				json.put("geoLocation", address.getLatitude() + ","
						+ address.getLongitude());
				json.put("name", titleField.getText().toString());
				json.put("address", addressField.getText().toString());
				json.put("info", infoField.getText().toString());
				json.put("city", this.city);
				json.put("state", this.state);
				json.put("country", this.country);
				json.put("type", this.spotType);
				// Sends one more than the rank widget's value, for example 2 becomes 3.
				json.put("rate", rankthis.getValue() + 1);

				JSONArray obstaclesJson = new JSONArray();
				Integer[] obstacleIds;
				obstacleIds = obstaclesEditor.getValue();

				// Each obstacle id becomes an object with a string id, for example [3, 7] gives
				// [{"id":"3"},{"id":"7"}].
				for (int i = 0; i < obstacleIds.length; i++) {
					JSONObject obs = new JSONObject();
					obs.put("id", String.valueOf(obstacleIds[i]));
					obstaclesJson.put(obs);
				}
				json.put("obstacles", obstaclesJson);

				StringEntity entity = null;
				try {
					// If UTF-8 were unsupported, the entity would stay null and be passed on as
					// null.
					entity = new StringEntity(json.toString(),
							org.apache.http.protocol.HTTP.UTF_8);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				java.util.Map<String, Object> params = new HashMap<String, Object>();
				// AQuery treats the "%entity" key as the raw request body instead of form
				// parameters, which is why the JSON Content-Type header is set below.
				params.put("%entity", entity);

				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
				// AQuery calls submitCallback by name through reflection and holds this fragment
				// only weakly, so the method must stay public with this signature.
				cb.url(UrlUtil.getAbsoluteUrl("spot")).type(JSONObject.class)
						.weakHandler(this, "submitCallback");
				cb.auth(SwitchApplication.getBasicAuth());
				cb.encoding("utf-8");
				cb.params(params);
				cb.header("Content-Type",
						"application/json; charset=utf-8");
				aq.ajax(cb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dismisses the dialog that submit opened; it is invoked only after a request that passed
	 * validation.
	 */
	public void submitCallback(String url, JSONObject json, AjaxStatus status) {
		progressBar.dismiss();
		// 200 and 201 are success; anything else, AQuery's negative codes for network or transform
		// errors included, is an error. Either way the view returns to the spot browser.
		if (status.getCode() == 200 || status.getCode() == 201) {
			Toast.makeText(getActivity(),
					getString(R.string.toast_spot_created), 1000).show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.toast_error_try_again), 1000)
					.show();
		}
		areaManager.showSpotBrowser();
	}

	private void updateAddress() {
		// Lookups run only for text of at least five characters, so "Main" (4) does nothing.
		if (addressField.getText().length() >= 5) {
			Geocoder geo = new Geocoder(getActivity());
			List<Address> list;
			// Reset before the lookup, so a failed search also blocks submit.
			address = null;
			try {
				list = geo.getFromLocationName(addressField.getText()
						.toString(), 1);
				if (list.size() > 0) {
					address = list.get(0);
					// The typed text is replaced by the geocoder's first formatted address line.
					addressField.setText(address.getAddressLine(0));
					city = address.getLocality();
					state = address.getAdminArea();
					country = address.getCountryCode();
					// The first successful lookup while the fields are hidden clears the map and
					// reveals the form; later lookups only add a marker.
					if (fieldsHolder.getVisibility() != View.VISIBLE) {
						Map.getInstance().clear();
						fieldsHolder.setVisibility(View.VISIBLE);
					}
					Map.getInstance().addSpotAt(address.getLatitude(),
							address.getLongitude());
				} else {
					addressField.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int i;
		if (isChecked) {
			i = 0;
			for (int j = 0; j < typeRadios.length; j++) {
				if (typeRadios[j].equals(buttonView)) {
					i = j;
					typeRadios[j].setChecked(true);
				} else {
					typeRadios[j].setChecked(false);
				}
			}
		} else {
			// Unchecking the only checked toggle falls back to index 0, PUBLIC_PLACE.
			i = 0;
		}
		// This runs after any nested calls caused by setChecked(false) above, which set
		// PUBLIC_PLACE, so the checked toggle's type is what remains.
		spotType = spotTypes[i];
	}
}
