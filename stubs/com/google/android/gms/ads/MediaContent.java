// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MediaContent (the SDK is not served here).
package com.google.android.gms.ads;

public interface MediaContent {

    VideoController getVideoController();
}
