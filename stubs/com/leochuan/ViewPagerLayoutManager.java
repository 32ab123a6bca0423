// Stand-in for com.leochuan's ViewPagerLayoutManager (not served here): a plain LinearLayoutManager,
// so a PagerSnapHelper pages it, that can tell which item sits at the centre.
package com.leochuan;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ViewPagerLayoutManager extends LinearLayoutManager {

    public ViewPagerLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    /**
     * The adapter position of the laid-out item whose centre is closest to the centre of the
     * RecyclerView, or RecyclerView.NO_POSITION while nothing is laid out.
     */
    public int getCurrentPosition() {
        boolean horizontal = getOrientation() == HORIZONTAL;
        int centre = horizontal
                ? (getPaddingLeft() + getWidth() - getPaddingRight()) / 2
                : (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
        int position = RecyclerView.NO_POSITION;
        int closest = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childCentre = horizontal
                    ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2
                    : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2;
            int distance = Math.abs(childCentre - centre);
            if (distance < closest) {
                closest = distance;
                position = getPosition(child);
            }
        }
        return position;
    }
}
