// Stand-in for the ads consent SDK's com.google.ads.consent.ConsentStatus (the SDK is not served here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
