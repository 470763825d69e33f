/*
 * One tile of the obstacle grid, showing an icon and a name. In edit mode the tile handles its own
 * clicks and toggles an overlay that marks it as checked; in view mode it gets a fixed background,
 * the overlay is hidden and no click listener is set. ObstacleEditor reads isChecked and getValue
 * from each tile to build the selection.
 */
package com.weldetra.ui.obstacle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.weldetra.R;
import com.weldetra.util.FontManager;

public class ObstacleButton extends RelativeLayout implements View.OnClickListener {

    private final RelativeLayout checkedState;
    private final ImageView icon;
    /**
     * Position given by the editor; getValue returns it and the editor adds one to turn it into an
     * obstacle number.
     */
    private final int idx;
    private final ObstacleEditor obstacleEditor;
    private final String name;
    private final TextView label;
    /**
     * Kept in step with the overlay's visibility; it can only become true in edit mode.
     */
    private boolean checked;

    public ObstacleButton(Context context, ObstacleEditor obstacleEditor, int idx,
            int drawableId, String name, boolean editMode, boolean checked) {
        super(context);

        this.obstacleEditor = obstacleEditor;
        this.idx = idx;
        this.name = name;

        inflate(context, R.layout.spots_obstacle, this);

        // checked state layout
        checkedState = (RelativeLayout) findViewById(R.id.checked_state);

        // icon
        icon = (ImageView) findViewById(R.id.icon);
        Bitmap iconDrawable = BitmapFactory
                .decodeResource(context.getResources(), drawableId);
        icon.setImageBitmap(iconDrawable);

        // label
        label = (TextView) findViewById(R.id.label);
        label.setText(name);

        if (editMode) {
            // edit mode

            setOnClickListener(this);

            // Only a checked tile touches the overlay here.
            if (checked) {
                this.checked = true;
                checkedState.setVisibility(View.VISIBLE);
            }
        } else {
            // view mode
            new AQuery(this);

            ImageView bg = (ImageView) findViewById(R.id.bg);

            Bitmap bgDrawable = BitmapFactory
                    .decodeResource(this.getContext().getResources(),
                            R.drawable.ui_spot_obstacle_viewmode_bg);
            bg.setImageBitmap(bgDrawable);

            // In view mode the checked argument is ignored: the overlay is hidden and the flag
            // stays false.
            checkedState.setVisibility(RelativeLayout.GONE);
        }

        // apply the app font
        FontManager.overrideFonts(getContext(), this);
    }

    @Override
    public void onClick(View view) {
        // The overlay and the flag flip together so that isChecked always matches what the user
        // sees.
        if (checked) {
            checkedState.setVisibility(View.GONE);
        } else {
            checkedState.setVisibility(View.VISIBLE);
        }

        checked = !checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getValue() {
        return idx;
    }
}
