// Stand-in for Google Mobile Ads' com.google.android.gms.ads.ResponseInfo (the SDK is not served here).
package com.google.android.gms.ads;

public final class ResponseInfo {

    private final String responseId;

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }
}
