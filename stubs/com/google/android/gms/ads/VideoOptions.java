// Stand-in for Google Mobile Ads' com.google.android.gms.ads.VideoOptions (the SDK is not served here).
// There is no ad service to send the options to.
package com.google.android.gms.ads;

public final class VideoOptions {

    private VideoOptions() {
    }

    public static final class Builder {

        public Builder setStartMuted(boolean startMuted) {
            // startMuted ignored, unlike SDK.
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
