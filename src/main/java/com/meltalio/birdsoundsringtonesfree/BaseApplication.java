/*
 * Holds app-wide ad state in static fields: the cached interstitial ad, the native ad list, a load
 * counter, two flags and the running application instance. AppState, exposed as Companion, wraps
 * these static accessors. Its context and native-ad getters throw when the field is still null,
 * which is the case before onCreate runs. onCreate stores the instance and starts an empty native
 * ad list, so both getters work after it. loadInterstitialAd requests a new interstitial only
 * while none is cached, and reset clears the cached ad, the counter and the list.
 */
package com.meltalio.birdsoundsringtonesfree;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

public final class BaseApplication extends androidx.multidex.MultiDexApplication {

    public static ArrayList<NativeAd> nativeAds;
    /**
     * While this is non-null, loadInterstitialAd refuses to load; it must be set back to null,
     * directly or through reset, before another load.
     */
    private static InterstitialAd interstitialAd = null;
    private static BaseApplication instance = null;
    private static int loadCount = 0;
    private static boolean adsEnabled = false;
    private static boolean menuShown = false;
    /**
     * Built with a null marker, which just delegates to the private constructor.
     */
    public static final AppState Companion = new AppState(null);

    public static final class AppState {
        private AppState() {
        }

        public AppState(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final BaseApplication getContext() {
            BaseApplication instance = BaseApplication.getInstance();
            if (instance != null) {
                return instance;
            }
            // The call throws UninitializedPropertyAccessException naming the property; the throw
            // after it is never reached.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mContext");
            throw null;
        }

        public final InterstitialAd getInterstitialAd() {
            return BaseApplication.getInterstitialAd();
        }

        public final ArrayList<NativeAd> getNativeAds() {
            ArrayList<NativeAd> nativeAds = BaseApplication.getNativeAds();
            if (nativeAds != null) {
                return nativeAds;
            }
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("nativeAdsList");
            throw null;
        }

        public final int getLoadCount() {
            return BaseApplication.getLoadCount();
        }

        public final boolean isAdsEnabled() {
            return BaseApplication.isAdsEnabled();
        }

        public final void setAdsEnabled(boolean enabled) {
            BaseApplication.setAdsEnabled(enabled);
        }

        public final boolean isMenuShown() {
            return BaseApplication.isMenuShown();
        }

        public final void setMenuShown(boolean shown) {
            BaseApplication.setMenuShown(shown);
        }

        public final void setInterstitialAd(InterstitialAd interstitialAd) {
            BaseApplication.setInterstitialAd(interstitialAd);
        }

        public final void setNativeAds(ArrayList<NativeAd> ads) {
            // Throws NullPointerException for a null list, so the static field cannot be set to
            // null through this path.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ads, "<set-?>");
            BaseApplication.setNativeAds(ads);
        }

        public final void setLoadCount(int count) {
            BaseApplication.setLoadCount(count);
        }

        public final void reset() {
            setInterstitialAd(null);
            setLoadCount(0);
            setNativeAds(new ArrayList<>());
        }

        public final void loadInterstitialAd(Context context, InterstitialAdLoadCallback interstitialAdLoadCallback) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(interstitialAdLoadCallback, "callback");
            // Only the null check guards against loading twice; an ad already held is kept and the
            // callback is not called.
            if (getInterstitialAd() != null) {
                Log.d("MainActivity", "Interstitial is not null, aborting load...");
            } else {
                // The ad unit id comes from a string resource. The loaded ad reaches only the
                // given callback; this method does not store it.
                InterstitialAd.load(context, context.getString(R.string.interstitial_ad_id), new AdRequest.Builder().build(), interstitialAdLoadCallback);
            }
        }
    }

    public static final InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public static final BaseApplication getInstance() {
        return instance;
    }

    public static final ArrayList<NativeAd> getNativeAds() {
        return nativeAds;
    }

    public static final int getLoadCount() {
        return loadCount;
    }

    public static final boolean isAdsEnabled() {
        return adsEnabled;
    }

    public static final void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    public static final boolean isMenuShown() {
        return menuShown;
    }

    public static final void setMenuShown(boolean shown) {
        menuShown = shown;
    }

    public static final void setInterstitialAd(InterstitialAd ad) {
        interstitialAd = ad;
    }

    public static final void setNativeAds(ArrayList<NativeAd> ads) {
        nativeAds = ads;
    }

    public static final void setLoadCount(int count) {
        loadCount = count;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getContext throws.
        instance = this;
        // A fresh empty list replaces anything left in the static field from before.
        nativeAds = new ArrayList<>();
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
