// Stand-in for Google Mobile Ads' com.google.android.gms.ads.VideoController (the SDK is not served
// here). No video is ever played; play() and stop() report playback to the callbacks, so a test can
// drive an ad that has video content.
package com.google.android.gms.ads;

public final class VideoController {

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }

        public void onVideoPlay() {
        }
    }

    private final boolean hasVideoContent;
    private VideoLifecycleCallbacks callbacks;

    public VideoController(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    public boolean hasVideoContent() {
        return hasVideoContent;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void play() {
        if (hasVideoContent && callbacks != null) {
            // Called at once; the SDK calls it when playback starts.
            callbacks.onVideoPlay();
        }
    }

    public void stop() {
        if (hasVideoContent && callbacks != null) {
            callbacks.onVideoEnd();
        }
    }
}
