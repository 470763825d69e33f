/*
 * A four-column grid of obstacle tiles, where obstacle numbers are one-based: number n uses
 * obstacleDrawables[n - 1] and obstacleNames[n - 1]. initViewMode builds tiles only for the given
 * numbers, without click handling. initEditor and initBlankEditor build one clickable tile per
 * name, and initEditor pre-checks the given numbers. getValue turns the checked tiles back into
 * one-based numbers. Each init call adds its tiles to the grid and replaces the array that
 * getValue reads.
 */
package com.weldetra.ui.obstacle;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;

import com.weldetra.R;

import java.util.ArrayList;
import java.util.List;

public class ObstacleEditor extends GridLayout {

    /**
     * Twenty icons, indexed by the same position as obstacle_names, so the two must stay in the
     * same order and the names array must not be longer than this one.
     */
    private static final int[] obstacleDrawables = {
            R.drawable.obstacle_icon_spine, R.drawable.obstacle_icon_spine_2,
            R.drawable.obstacle_icon_spine_3, R.drawable.obstacle_icon_spine_4,
            R.drawable.obstacle_icon_gap, R.drawable.obstacle_icon_ledge,
            R.drawable.obstacle_icon_45, R.drawable.obstacle_icon_quarter,
            R.drawable.obstacle_icon_stairs,
            R.drawable.obstacle_icon_handrails, R.drawable.obstacle_icon_rail,
            R.drawable.obstacle_icon_polejam,

            R.drawable.obstacle_icon_bench, R.drawable.obstacle_icon_mini_ramp,
            R.drawable.obstacle_icon_half_pipe,
            R.drawable.obstacle_icon_pipe, R.drawable.obstacle_icon_bowl,

            R.drawable.obstacle_icon_pool, R.drawable.obstacle_snake_run,
            R.drawable.obstacle_icon_others };

    private ObstacleButton[] obstacles;
    private boolean editMode;
    private String[] obstacleNames = getResources().getStringArray(
            R.array.obstacle_names);

    public ObstacleEditor(Context context) {
        super(context);
        setColumnCount(4);
    }

    public ObstacleEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(4);
    }

    public void initViewMode(Integer[] selectedObstacles) {
        obstacles = new ObstacleButton[selectedObstacles.length];

        for (int i = 0; i < selectedObstacles.length; i++) {
            // Here a tile's index is its position in selectedObstacles, not the obstacle number,
            // e.g. {5, 9} gives the gap and stairs tiles with indices 0 and 1; view tiles are
            // never checked, so getValue returns an empty array after this call.
            obstacles[i] = new ObstacleButton(this.getContext(), this, i,
                    obstacleDrawables[selectedObstacles[i] - 1],
                    obstacleNames[selectedObstacles[i] - 1], false, true);

            addView(obstacles[i]);
        }
    }

    public void initEditor(Integer[] selectedObstacles) {
        obstacles = new ObstacleButton[obstacleNames.length];

        for (int i = 0; i < obstacleNames.length; i++) {
            boolean checked = false;

            // Each selected number n checks tile n - 1, e.g. {1, 5} checks the first and fifth
            // tiles; numbers outside 1 to the name count check nothing.
            for (int j = 0; j < selectedObstacles.length; j++) {
                if (i == selectedObstacles[j].intValue() - 1) {
                    checked = true;
                }
            }

            obstacles[i] = new ObstacleButton(this.getContext(), this, i,
                    obstacleDrawables[i], obstacleNames[i], true, checked);

            addView(obstacles[i]);
        }
    }

    public void initBlankEditor() {
        obstacles = new ObstacleButton[obstacleNames.length];

        for (int i = 0; i < obstacleNames.length; i++) {
            obstacles[i] = new ObstacleButton(this.getContext(), this, i,
                    obstacleDrawables[i], obstacleNames[i], true, false);

            addView(obstacles[i]);
        }
    }

    public Integer[] getValue() {
        List<Integer> selected = new ArrayList<Integer>();

        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i] != null && obstacles[i].isChecked()) {
                // In the editors a tile's index equals its position, so checked tiles 0 and 4 give
                // {1, 5}, in grid order.
                selected.add(obstacles[i].getValue() + 1);
            }
        }

        return selected.toArray(new Integer[selected.size()]);
    }
}
