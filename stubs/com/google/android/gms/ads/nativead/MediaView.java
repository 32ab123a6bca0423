// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.MediaView (the SDK is not served
// here): an empty frame where the ad's media would go.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
