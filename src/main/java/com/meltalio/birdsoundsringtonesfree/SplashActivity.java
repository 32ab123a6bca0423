/*
 * Runs the launch screen: it starts the Mobile Ads SDK, asks the consent SDK for the user's
 * status, and then either shows a non-cancellable GDPR dialog or goes straight to the ad flow,
 * passing a consent flag to the InMobi adapter on the way. The ad flow plays the Lottie animation,
 * shows the progress bar and loads an interstitial through BaseApplication; whether it loads or
 * fails, a native ad load follows. The first native ad result, success or failure, opens
 * MainActivity at once if the animation has stopped, or sets pendingNavigation so the animation's
 * end opens it.
 */
package com.meltalio.birdsoundsringtonesfree;

import android.animation.Animator;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.meltalio.birdsoundsringtonesfree.utils.AdUtils;
import com.meltalio.birdsoundsringtonesfree.utils.AppPrefs;
import com.meltalio.birdsoundsringtonesfree.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SplashActivity extends AppCompatActivity {

    /**
     * Values sent under the "gdpr" key by sendGdprConsentData: "1" when the user has given
     * consent, "0" otherwise.
     */
    private static final String CONSENT_YES = "1";
    private static final String CONSENT_NO = "0";
    /**
     * Set when a native ad result arrives while the splash animation is still running, so that
     * onAnimationEnd performs the navigation instead.
     */
    private boolean pendingNavigation;
    /**
     * Counts native ad results, loaded or failed, handled by loadNextNativeAd.
     */
    private int adLoadCount;
    private AdLoader adLoader;

    /**
     * Only onAnimationEnd acts; the other callbacks just log.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            Log.d("SplashActivity", "Animation start");
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Log.d("SplashActivity", "Animation ended");
            // If the animation ends before any native ad result, the flag is still false and
            // nothing happens here; loadNextNativeAd then navigates later, because it finds the
            // animation no longer running.
            if (pendingNavigation) {
                Log.d("SplashActivity", "Either ads are loaded or not -> goToNextActivity");
                openMainActivity();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            Log.d("SplashActivity", "Animation canceled");
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            Log.d("SplashActivity", "Animation repeat");
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The initialization listener is a no-op, so the consent request starts without waiting
        // for the SDK to finish initializing.
        initializeAds();
        requestConsentInfo();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and clears application-level state through
        // BaseApplication.
        BaseApplication.Companion.reset();
    }

    private final void initializeAds() {
        MobileAds.initialize(this, EmptyInitListener.INSTANCE);
    }

    private final void openMainActivity() {
        // Hides the progress bar before leaving; finish() then removes the splash screen from the
        // back stack.
        ProgressBar splashProgressBar = findViewById(R.id.splashProgressBar);
        splashProgressBar.setVisibility(View.GONE);
        startActivity(MainActivity.Companion.createIntent(this));
        finish();
    }

    private final void loadNativeAds() {
        // Empties the shared native ad list so that this load starts from an empty collection.
        BaseApplication.Companion.getNativeAds().clear();
        NativeAdOptions options = new NativeAdOptions.Builder().build();

        String adUnitId = getString(R.string.native_ad_id);
        AdLoader.Builder builder = new AdLoader.Builder(this, adUnitId);


        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public final void onNativeAdLoaded(NativeAd ad) {
                Log.d("SplashActivity", "A native ad loaded successfully. Attempting to load another.");
                BaseApplication.Companion.getNativeAds().add(ad);
                // Both success and failure go through loadNextNativeAd, so startup moves on
                // whichever way the load ends.
                loadNextNativeAd();
            }
        });

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("SplashActivity", adError.getMessage());
                Log.e("SplashActivity", "The previous native ad failed to load. Attempting to load another.");
                loadNextNativeAd();
            }
        });

        builder.withNativeAdOptions(options);

        // Kept in a field so that loadNextNativeAd can reach the same loader.
        AdLoader adLoader = builder.build();
        this.adLoader = adLoader;

        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    private final void showGdprDialog() {
        // When the activity is already finishing, no dialog is built, and startup goes no further
        // from this path.
        if (!isFinishing()) {
            // The dialog cannot be cancelled, so startup continues only from the OK button's click
            // handler below.
            AlertDialog dialog = new MaterialAlertDialogBuilder(/* context = */ this, /* themeResId = */ R.style.RoundedMaterialAlertDialog)
                    .setView(/* layoutResId = */ R.layout.dialog_gdpr)
                    .setCancelable(false)
                    .show();

            TextView dialogText = dialog.findViewById(R.id.dialogText);
            if (dialogText != null) {
                dialogText.setText(R.string.dialogContent);
            }

            if (dialogText != null) {
                dialogText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            Button dialogButtonOk = dialog.findViewById(R.id.dialogButtonOk);
            if (dialogButtonOk != null) {
                dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Accepting marks the first run as done, so the dialog will not be offered
                        // again through the failure path. It then tells InMobi consent was given,
                        // records PERSONALIZED with the consent SDK and starts the ad flow.
                        dialog.dismiss();
                        AppPrefs.accessor.setFirstRun(false, SplashActivity.this);
                        sendGdprConsentData(true, CONSENT_YES);
                        ConsentInformation consentInformation = ConsentInformation.getInstance(SplashActivity.this);
                        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                        startInterstitialFlow();
                    }
                });
            }

        }
    }

    /**
     * Starts the animation and progress bar first, then requests the interstitial; every outcome
     * of that request leads to loadNativeAds, and from there to navigation.
     */
    private final void startInterstitialFlow() {
        ((LottieAnimationView) findViewById(R.id.splashAnimation)).addAnimatorListener(animatorListener);
        ((LottieAnimationView) findViewById(R.id.splashAnimation)).playAnimation();

        ProgressBar splashProgressBar = findViewById(R.id.splashProgressBar);
        splashProgressBar.setVisibility(View.VISIBLE);


        BaseApplication.Companion.loadInterstitialAd(/* context = */ this, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("SplashActivity Ads", "onAdFailedToLoad:" + AdUtils.NativeAdBinder.getErrorMessage(loadAdError.getCode()));
                // A result that arrives after the activity began finishing is ignored, so no ad
                // state is changed and no native load starts.
                if (SplashActivity.this.isFinishing()) {
                    return;
                }
                // Clears any previously stored interstitial so later code does not find a stale
                // one.
                BaseApplication.Companion.setInterstitialAd(null);
                loadNativeAds();
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                if (SplashActivity.this.isFinishing()) {
                    return;
                }
                Log.i("SplashActivity Ads", "on InterstitialAdd Loaded");
                BaseApplication.Companion.setInterstitialAd(interstitialAd);

                // The response ID is optional at both steps, and the Crashlytics key is set only
                // when an ID is present, tying crash reports to the ad response that was served.
                ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                String responseId = null;
                if (responseInfo != null) {
                    responseId = responseInfo.getResponseId();
                }
                if (responseId != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("interstitial_ad_response_id", responseId);
                }

                loadNativeAds();
            }
        });
    }

    private final void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = new String[]{getString(R.string.publisher_id)};

        // This callback tracks the user consent status.
        consentInformation.requestConsentInfoUpdate(/* publisherIds = */ publisherIds, /* listener = */ new ConsentInfoUpdateListener() {
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.i("SplashActivity", "onFailedToUpdateConsentInfo: User's consent status failed to update : " + errorDescription);
                // When the status cannot be fetched, the dialog is offered only on a first run
                // with a network connection. Otherwise the user is treated as not having consented
                // ("0") and startup continues.
                if (AppPrefs.accessor.isFirstRun(SplashActivity.this) && AppUtils.AppHelpers.isNetworkConnected(SplashActivity.this)) {
                    showGdprDialog();
                } else {
                    sendGdprConsentData(false, CONSENT_NO);
                    startInterstitialFlow();
                }
            }

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("SplashActivity", "onConsentInfoUpdated: Users consent status successfully updated");
                ConsentInformation consentInformation = ConsentInformation.getInstance(SplashActivity.this);
                // Consent is needed only for requests from the EEA or an unknown location;
                // everyone else takes the else branch.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                        // An existing choice, personalized or not, is reported to InMobi as
                        // consent given ("1").
                        case NON_PERSONALIZED: {
                            Log.i("SplashActivity", "onConsentInfoUpdated: The user has already provided consent");
                            sendGdprConsentData(true, CONSENT_YES);
                            startInterstitialFlow();
                            break;
                        }

                        case UNKNOWN: {
                            Log.i("SplashActivity", "onConsentInfoUpdated: Consent status Unknown");
                            showGdprDialog();
                            break;
                        }
                    }
                } else {
                    Log.i("SplashActivity", "onConsentInfoUpdated: Non EU user");
                    // Outside the EEA the stored status is set to PERSONALIZED, while InMobi
                    // receives false with "0".
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    sendGdprConsentData(false, CONSENT_NO);
                    startInterstitialFlow();
                }
            }
        });
    }

    public final void loadNextNativeAd() {
        if (isFinishing()) {
            return;
        }
        // The first result raises the count from 0 to 1, which meets the threshold, so the
        // navigation branch runs.
        this.adLoadCount++;
        if (this.adLoadCount >= 1) {
            LottieAnimationView splashAnimation = (LottieAnimationView) findViewById(R.id.splashAnimation);
            // While the animation is still playing, navigation is deferred to onAnimationEnd
            // through pendingNavigation rather than cutting the animation short.
            if (!splashAnimation.isAnimating()) {
                Log.d("SplashActivity", "Splash animation is stopped animating -> open next activity");
                openMainActivity();
            } else {
                pendingNavigation = true;
            }
        } else {
            AdLoader adLoader = this.adLoader;
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * gdprConsentAvailable goes under "gdpr_consent_available" and consentNeeded under "gdpr". For
     * example, a non-EEA user produces {"gdpr_consent_available": false, "gdpr": "0"}.
     */
    public final void sendGdprConsentData(Boolean gdprConsentAvailable, String consentNeeded) {
        JSONObject extras = new JSONObject();
        try {
            extras.put("gdpr_consent_available", gdprConsentAvailable);
            extras.put("gdpr", consentNeeded);
        } catch (JSONException exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        InMobiConsent.updateGDPRConsent(extras);
    }
}
