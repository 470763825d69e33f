/*
 * A five-star rating widget: each click on a star stores that star's zero-based index as the value
 * and redraws the stars lit up to that index. Unless create mode is on, a click also posts the
 * one-based rating as JSON to the server through AQuery. The server's answer comes back in
 * rateCallback, which shows a toast and, on success, writes the new rating into the spot. setSpot
 * seeds the stars from the spot's rating without posting, and a post reads the spot's id, so a
 * spot is needed before clicks can be sent.
 */
package com.weldetra.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.model.Spot;
import com.weldetra.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class RankThis extends RelativeLayout implements View.OnClickListener {

    /**
     * Filled in order star1 to star5, so index i stands for rating i + 1.
     */
    private ImageView[] stars;
    /**
     * Zero-based index of the highest lit star; -1 lights none, which is what setSpot gives for a
     * rate of 0.
     */
    private int value;
    private Spot spot;
    private AQuery aq;
    private boolean createMode;

    public RankThis(Context context) {
        super(context);

        init();
    }

    public RankThis(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RankThis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        inflate(this.getContext(), R.layout.spots_rankthis, this);

        stars = new ImageView[5];
        stars[0] = (ImageView) findViewById(R.id.star1);
        stars[1] = (ImageView) findViewById(R.id.star2);
        stars[2] = (ImageView) findViewById(R.id.star3);
        stars[3] = (ImageView) findViewById(R.id.star4);
        stars[4] = (ImageView) findViewById(R.id.star5);

        for (int i = 0; i < stars.length; i++) {
            stars[i].setOnClickListener(this);
        }

        // Bound to this view; setValue sends its request through it.
        aq = new AQuery(this);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched against each star and its index becomes the value, e.g. a
        // click on star3 gives value 2 and posts rate 3.
        for (int i = 0; i < stars.length; i++) {
            if (stars[i].equals(v)) {
                setValue(i, true);
            }
        }
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value, boolean ajax) {
        this.value = value;
        updateStars(value);

        // Both conditions are needed to post: setSpot passes ajax false, so loading a spot never
        // sends a rating back.
        if (!isCreateMode() && ajax) {
            try {
                JSONObject object = new JSONObject();
                object.put("spotId", spot.getId());
                object.put("rate", value + 1);
                HttpEntity entity = new StringEntity(object.toString());

                Map<String, Object> params = new HashMap<String, Object>();
                // AQuery sends a param named "%entity" as the raw request body, here the JSON
                // text.
                params.put("%entity", entity);

                AjaxCallback<String> cb = new AjaxCallback<String>();
                // weakHandler finds rateCallback by its name on this view, so renaming that method
                // stops the callback from being called.
                cb
                        .url(UrlUtil
                                .getAbsoluteUrl("spot/rate"))
                        .type(String.class).weakHandler(this, "rateCallback");
                cb.auth(SwitchApplication.getBasicAuth());
                cb.params(params);
                cb.header("Content-Type", "application/json");
                aq.ajax(cb);
            } catch (Exception e) {
                // Any failure while building or sending is only printed; the stars keep the new
                // value either way.
                e.printStackTrace();
            }
        }
    }

    public void rateCallback(String url, String json, AjaxStatus status) {
        // Only 200 counts as success; the spot's local rate is updated only then.
        if (status.getCode() == 200) {
            Toast.makeText(getContext(),
                    getContext().getString(R.string.toast_rate_sucessfull), 500)
                    .show();
            // Reads this.value when the reply arrives, so a newer click made before then is what
            // gets stored.
            spot.setRate(String.valueOf(this.value + 1));
        } else {

            Toast.makeText(getContext(),
                    getContext().getString(R.string.toast_rate_failed), 500)
                    .show();
        }
    }

    private void updateStars(int value) {
        // Both bitmaps are decoded again on every update.
        Bitmap starOn = BitmapFactory.decodeResource(this.getContext()
                .getResources(), R.drawable.ui_spot_rankthis_star_on);
        Bitmap starOff = BitmapFactory.decodeResource(this.getContext()
                .getResources(), R.drawable.ui_spot_rankthis_star_off);

        // Stars are lit up to and including index value, then switch off; value -1 lights none.
        Bitmap drawable = value == -1 ? starOff : starOn;

        for (int i = 0; i < stars.length; i++) {
            stars[i].setImageBitmap(drawable);

            // Trace for value 2: indices 0, 1 and 2 get starOn, the switch happens after index 2,
            // and indices 3 and 4 get starOff; for -1 the loop starts with starOff and never
            // matches.
            if (i == value) {
                drawable = starOff;
            }
        }
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
        // A rate of 4 gives value 3, four lit stars and no post.
        setValue(spot.getRate() - 1, false);
    }

    public boolean isCreateMode() {
        return createMode;
    }

    public void setCreateMode(boolean createMode) {
        this.createMode = createMode;
    }
}
