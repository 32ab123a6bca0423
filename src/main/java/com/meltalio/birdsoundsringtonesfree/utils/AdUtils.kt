/*
 * Fills a NativeAdView from a loaded NativeAd and turns ad load error codes into short messages,
 * both through static helpers on the companion object. The ad is registered with the view only
 * after the text, icon and price fields are set, so the registration call stays last.
 */
package com.meltalio.birdsoundsringtonesfree.utils

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

class AdUtils {

    companion object NativeAdBinder {

        /**
         * Requires the ad view's headline, body and call-to-action views to be set and to be a
         * TextView, TextView and Button; a missing view or one of another type makes the cast
         * throw.
         */
        fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
            (adView.headlineView as TextView).text = nativeAd.headline

            (adView.bodyView as TextView).text = nativeAd.body

            (adView.callToActionView as Button).text = nativeAd.callToAction

            // A missing icon collapses the icon view with GONE so it takes no layout space; a
            // present one is set back to VISIBLE so a view that an earlier call hid is shown
            // again.
            val icon = nativeAd.icon
            if (icon == null) {
                adView.iconView.visibility = View.GONE
            } else {
                (adView.iconView as ImageView).setImageDrawable(
                    icon.drawable
                )
                adView.iconView.visibility = View.VISIBLE
            }

            // The price view follows the same rule as the icon: hidden when there is no price,
            // made visible before its text is set when there is one.
            if (nativeAd.price == null) {
                adView.priceView.visibility = View.GONE
            } else {
                adView.priceView.visibility = View.VISIBLE
                (adView.priceView as TextView).text = nativeAd.price
            }

            // Register the populated view with this native ad.
            adView.setNativeAd(nativeAd)
        }

        /**
         * Maps an AdRequest error code to a display string; any code other than the four listed
         * yields the unknown-error message.
         */
        fun getErrorMessage(errorCode: Int): String {
            return when (errorCode) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Ads: Internal error"

                AdRequest.ERROR_CODE_INVALID_REQUEST -> "Ads: Invalid request"

                AdRequest.ERROR_CODE_NETWORK_ERROR -> "Ads: Network error"

                AdRequest.ERROR_CODE_NO_FILL -> "Ads: No fill"

                else -> "Ads: Unknown error"
            }
        }

    }

}
