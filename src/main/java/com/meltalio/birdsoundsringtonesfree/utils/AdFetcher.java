/*
 * Loads native ads for one ad unit and binds them to a NativeAdViewHolder, falling back to a
 * cached ad or to the first ad preloaded in BaseApplication. loadAd records the latest holder and
 * binds whatever ad is already available. It then starts a new request unless one is already in
 * flight or the holder's video is playing. The loader callbacks read the holder field, so their
 * results go to the most recent holder passed in. A successful load replaces the cached ad for the
 * next call.
 */
package com.meltalio.birdsoundsringtonesfree.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.meltalio.birdsoundsringtonesfree.BaseApplication;
import com.meltalio.birdsoundsringtonesfree.adapter.RingtoneAdapter;

public final class AdFetcher {

    private final String adUnitId;
    /**
     * Built on the first loadAd that passes the checks and reused afterwards, so the context of
     * that call is the one given to the builder.
     */
    private AdLoader adLoader;
    /**
     * The last successfully loaded ad. It is bound first on later calls and when a load fails.
     */
    private NativeAd nativeAd;
    /**
     * Overwritten by each loadAd, so the callbacks target whichever holder asked last.
     */
    private NativeAdViewHolder holder;
    private final VideoOptions videoOptions;
    private final NativeAdOptions nativeAdOptions;
    /**
     * Serializes concurrent loadAd calls around the holder, cache and loader checks.
     */
    private final Object lock = new Object();

    public AdFetcher(String adUnitId, RingtoneAdapter ringtonesAdapter) {
        this.adUnitId = adUnitId;
        VideoOptions.Builder builder = new VideoOptions.Builder();
        // The values chosen here are fixed for every request made through this fetcher.
        builder.setStartMuted(true);
        this.videoOptions = builder.build();
        NativeAdOptions.Builder nativeAdOptionsBuilder = new NativeAdOptions.Builder();
        nativeAdOptionsBuilder.setReturnUrlsForImageAssets(false);
        nativeAdOptionsBuilder.setVideoOptions(videoOptions);
        nativeAdOptionsBuilder.setAdChoicesPlacement(3);
        this.nativeAdOptions = nativeAdOptionsBuilder.build();
    }

    public final void loadAd(Context context, NativeAdViewHolder holder) {

        // A null context or holder ends the call before any field is touched.
        if (context == null || holder == null) {
            return;
        }

        synchronized (lock) {

            this.holder = holder;
            Log.i("AdFetcher", "AdFetcher called");

            // While the holder's video plays, nothing is rebound and no request is made, so the
            // playing ad is not replaced.
            if (!holder.isVideoPlaying()) {

                // The fetcher's own cached ad takes priority over the shared preloaded list. From
                // that list only index 0 is used, and it is read, not removed.
                if (nativeAd != null) {
                    NativeAdViewHolder nativeAdViewHolder = this.holder;
                    if (nativeAdViewHolder != null) {
                        nativeAdViewHolder.bindNativeAd(nativeAd);
                    }
                    Log.i("AdFetcher", "Holder populated with cached ad");
                } else if (BaseApplication.Companion.getNativeAds().size() >= 1) {
                    NativeAdViewHolder nativeAdViewHolder = this.holder;
                    if (nativeAdViewHolder != null) {
                        NativeAd ad = BaseApplication.Companion.getNativeAds().get(0);
                        nativeAdViewHolder.bindNativeAd(ad);
                    }
                    Log.i("AdFetcher", "Holder populated with BaseApplication preloaded ad");
                }

                AdLoader currentAdLoader = adLoader;
                // Returning here comes after the fallback bind, so overlapping calls still show an
                // ad but share a single request.
                if (currentAdLoader != null && currentAdLoader.isLoading()) {
                    Log.i("AdFetcher", "AdFetcher is already loading an ad");
                    return;
                }

                if (adLoader == null) {

                    AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
                    builder.withNativeAdOptions(nativeAdOptions);
                    builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public final void onNativeAdLoaded(NativeAd ad) {

                            // The fresh ad is bound directly only when nothing could have been
                            // shown yet, that is, when there is neither a cached ad nor a
                            // preloaded ad. Otherwise it is only cached and appears on the next
                            // loadAd.
                            if (nativeAd == null) {
                                if (BaseApplication.Companion.getNativeAds().size() < 1) {
                                    NativeAdViewHolder nativeAdViewHolder = AdFetcher.this.holder;
                                    if (nativeAdViewHolder != null) {
                                        nativeAdViewHolder.bindNativeAd(ad);
                                    }
                                    Log.i("AdFetcher", "Ad is loaded there is no cached ad and no ads in baseApplication so native ad is populated");
                                }
                            }
                            nativeAd = ad;
                            Log.i("AdFetcher", "Ad is loaded successfully and it is cached");
                        }
                    });
                    builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {

                            // A failure falls back in the same order as loadAd: the cached ad,
                            // then the first preloaded ad, or else the holder hides its ad views.
                            Log.e("AdFetcher", AdUtils.NativeAdBinder.getErrorMessage(adError.getCode()));
                            if (nativeAd != null) {
                                NativeAdViewHolder nativeAdViewHolder = AdFetcher.this.holder;
                                if (nativeAdViewHolder != null) {
                                    nativeAdViewHolder.bindNativeAd(nativeAd);
                                }
                                Log.i("AdFetcher", "Holder populated with cached ad");
                            } else if (BaseApplication.Companion.getNativeAds().size() >= 1) {
                                NativeAdViewHolder nativeAdViewHolder = AdFetcher.this.holder;
                                if (nativeAdViewHolder != null) {
                                    nativeAdViewHolder.bindNativeAd(BaseApplication.Companion.getNativeAds().get(0));
                                }
                                Log.i("AdFetcher", "Holder populated with BaseApplication preloaded ad");
                            } else {
                                NativeAdViewHolder nativeAdViewHolder = AdFetcher.this.holder;
                                if (nativeAdViewHolder != null) {
                                    nativeAdViewHolder.hideAdViews();
                                }
                            }
                        }
                    });
                    adLoader = builder.build();
                }

                if (adLoader != null) {
                    // Every call that gets this far issues a new request, including calls that
                    // reuse an existing loader.
                    adLoader.loadAd(new AdRequest.Builder().build());
                }
            } else {
                Log.i("AdFetcher", "Video is playing, should not reload ad");
            }
        }

    }

}
