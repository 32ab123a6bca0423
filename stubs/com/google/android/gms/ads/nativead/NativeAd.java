// Stand-in for Google Mobile Ads' com.google.android.gms.ads.nativead.NativeAd (the SDK is not served
// here). No ad is ever delivered by the service; a test builds one with its assets through the public
// constructors and hands it to AdLoader.answerNextLoadWith.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

/**
 * Unlike the SDK's abstract class, this one can be built directly.
 */
public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    private final String headline;
    private final String body;
    private final String callToAction;
    private final Image icon;
    private final String price;
    private final String store;
    private final Double starRating;
    private final String advertiser;
    private final MediaContent mediaContent;

    /** For tests: an ad without video. Any asset may be null. */
    public NativeAd(String headline, String body, String callToAction, Drawable icon, String price,
                    String store, Double starRating, String advertiser) {
        this(headline, body, callToAction, icon, price, store, starRating, advertiser, false);
    }

    /** For tests: as above; with hasVideoContent its VideoController plays through play()/stop(). */
    public NativeAd(String headline, String body, String callToAction, Drawable icon, String price,
                    String store, Double starRating, String advertiser, boolean hasVideoContent) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon == null ? null : new Image(icon);
        this.price = price;
        this.store = store;
        this.starRating = starRating;
        this.advertiser = advertiser;
        final VideoController videoController = new VideoController(hasVideoContent);
        this.mediaContent = () -> videoController;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public String getPrice() {
        return price;
    }

    public String getStore() {
        return store;
    }

    public Double getStarRating() {
        return starRating;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }
}
