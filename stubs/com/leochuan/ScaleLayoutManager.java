// Stand-in for com.leochuan's ScaleLayoutManager (not served here). Items are not scaled.
package com.leochuan;

import android.content.Context;

public class ScaleLayoutManager extends ViewPagerLayoutManager {

    public ScaleLayoutManager(Context context, int orientation) {
        super(context, orientation);
    }
}
