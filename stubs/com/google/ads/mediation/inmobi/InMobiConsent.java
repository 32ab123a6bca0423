// Stand-in for the InMobi mediation adapter's com.google.ads.mediation.inmobi.InMobiConsent (not
// served here). There is no InMobi SDK to pass it on to; the last consent object is kept.
package com.google.ads.mediation.inmobi;

import android.util.Log;

import org.json.JSONObject;

public class InMobiConsent {

    private static JSONObject consentObj;

    private InMobiConsent() {
    }

    public static void updateGDPRConsent(JSONObject consent) {
        Log.d("InMobiConsent", "GDPR consent updated: " + consent);
        consentObj = consent;
    }

    /** Read by tests: the consent object last given to updateGDPRConsent. */
    public static JSONObject getConsentObj() {
        return consentObj;
    }
}
