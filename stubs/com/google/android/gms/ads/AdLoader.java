// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdLoader (the SDK is not served here).
// The ad service is not rebuilt: every load fails on the main looper with "No fill"
// (AdRequest.ERROR_CODE_NO_FILL), unless a test called answerNextLoadWith(ad) before it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    private static NativeAd nextAd;

    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private int loadsInFlight;

    private AdLoader(Builder builder) {
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    /** Test hook: the next loadAd of any AdLoader answers with this ad instead of failing. */
    public static void answerNextLoadWith(NativeAd ad) {
        nextAd = ad;
    }

    /**
     * The request is not read here; no targeting reaches the answer.
     */
    public void loadAd(AdRequest request) {
        final NativeAd answer = nextAd;
        nextAd = null;
        loadsInFlight++;
        new Handler(Looper.getMainLooper()).post(() -> {
            loadsInFlight--;
            if (answer != null) {
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdLoaded(answer);
                }
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill"));
            }
        });
    }

    public boolean isLoading() {
        return loadsInFlight > 0;
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        /**
         * Context and ad unit id are ignored here, unlike the real builder, which loads for that
         * unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /** There is no ad service to send the options to. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
