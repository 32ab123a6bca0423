// Stand-in for the ads consent SDK's com.google.ads.consent.ConsentInfoUpdateListener (the SDK is not
// served here).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
