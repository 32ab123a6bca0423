// Stand-in for Google Mobile Ads' com.google.android.gms.ads.interstitial.InterstitialAd (the SDK is
// not served here). The ad service is not rebuilt: every load fails on the main looper with "No fill"
// (AdRequest.ERROR_CODE_NO_FILL), unless a test called answerNextLoadWith(ad) before it. Showing
// draws nothing; it tells the callback the ad is shown, and a test's dismiss() closes it.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {

    private static InterstitialAd nextAd;

    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    private boolean shown;
    private boolean dismissed;

    /** For tests: an ad whose response carries the given id. */
    public InterstitialAd(String responseId) {
        responseInfo = new ResponseInfo(responseId);
    }

    /** Test hook: the next load answers with this ad instead of failing. */
    public static void answerNextLoadWith(InterstitialAd ad) {
        nextAd = ad;
    }

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        // adUnitId and request are ignored; the SDK sends them to fetch an ad.
        final InterstitialAd answer = nextAd;
        nextAd = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer != null) {
                callback.onAdLoaded(answer);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill"));
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        AdError error = null;
        if (shown) {
            error = new AdError(1, "The ad has already been shown.");
        } else if (activity == null || activity.isFinishing()) {
            error = new AdError(3, "The app is not in the foreground.");
        }
        if (error == null) {
            shown = true;
        }
        if (callback == null) {
            return;
        }
        if (error == null) {
            // Nothing is drawn, unlike the SDK's full-screen ad.
            callback.onAdShowedFullScreenContent();
        } else {
            callback.onAdFailedToShowFullScreenContent(error);
        }
    }

    /** Test hook: whether show() put this ad on screen. */
    public boolean isShown() {
        return shown;
    }

    /** Test hook: the user closes the shown ad; the callback hears it once. */
    public void dismiss() {
        if (!shown || dismissed) {
            return;
        }
        dismissed = true;
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
