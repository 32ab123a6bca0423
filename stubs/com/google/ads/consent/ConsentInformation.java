// Stand-in for the ads consent SDK's com.google.ads.consent.ConsentInformation (the SDK is not served
// here). The consent service is not rebuilt: every lookup fails on the main looper (no network),
// unless a test called answerNextLookupWith(status, inEeaOrUnknown) before it. The status and the
// region flag are kept in SharedPreferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String PREFS_NAME = "mobileads_consent";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_IN_EEA_OR_UNKNOWN = "is_request_in_eea_or_unknown";

    private static ConsentStatus nextStatus;
    private static boolean nextInEeaOrUnknown;

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** Test hook: the next lookup succeeds with this status and region flag instead of failing. */
    public static void answerNextLookupWith(ConsentStatus status, boolean inEeaOrUnknown) {
        nextStatus = status;
        nextInEeaOrUnknown = inEeaOrUnknown;
    }

    /**
     * The publisher ids are ignored here; the real SDK sends them with the lookup.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus answer = nextStatus;
        final boolean inEeaOrUnknown = nextInEeaOrUnknown;
        nextStatus = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer == null) {
                listener.onFailedToUpdateConsentInfo("Could not update consent info: no network connection.");
                return;
            }
            prefs.edit()
                    .putString(KEY_STATUS, answer.name())
                    .putBoolean(KEY_IN_EEA_OR_UNKNOWN, inEeaOrUnknown)
                    .apply();
            listener.onConsentInfoUpdated(answer);
        });
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    /** Read by tests: the status last set or looked up, UNKNOWN before either. */
    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    /** True until a lookup has said where the request comes from. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return prefs.getBoolean(KEY_IN_EEA_OR_UNKNOWN, true);
    }
}
