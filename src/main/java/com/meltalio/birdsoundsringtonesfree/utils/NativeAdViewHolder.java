/*
 * Holds one RecyclerView row that shows a Google Mobile Ads native ad. The constructor registers
 * each asset child with the NativeAdView once. bindNativeAd then fills those children from a
 * NativeAd, hides the assets the ad lacks, attaches the ad, and hooks video callbacks that update
 * the flag returned by isVideoPlaying. hideAdViews and the end of bindNativeAd switch the
 * container and card between GONE and VISIBLE, so a recycled row can be collapsed and later shown
 * again.
 */
package com.meltalio.birdsoundsringtonesfree.utils;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.meltalio.birdsoundsringtonesfree.R;

public final class NativeAdViewHolder extends RecyclerView.ViewHolder {
  private final NativeAdView adView;
  /**
   * Set by the video lifecycle callbacks and cleared when a bound ad has no video. Between binding
   * and the first callback it keeps whatever value it had before.
   */
  private boolean videoPlaying;

  public NativeAdViewHolder(View itemView) {
    super(itemView);
    // The layout's native_ad_view must be a NativeAdView, or this assignment throws
    // ClassCastException.
    adView = itemView.findViewById(R.id.native_ad_view);
    adView.setHeadlineView(itemView.findViewById(R.id.ad_headline));
    adView.setBodyView(itemView.findViewById(R.id.ad_body));
    adView.setCallToActionView(itemView.findViewById(R.id.ad_call_to_action));
    adView.setIconView(itemView.findViewById(R.id.ad_app_icon));
    adView.setPriceView(itemView.findViewById(R.id.ad_price));
    // These remaining views are looked up from adView rather than itemView, so they must be
    // descendants of the native ad view to be found.
    adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
    adView.setStoreView(adView.findViewById(R.id.ad_store));
    adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
    adView.setMediaView(adView.findViewById(R.id.ad_media));
  }

  /**
   * GONE removes the views from layout, so the row takes no height. bindNativeAd sets them back to
   * VISIBLE. The null checks let a layout without a card still work.
   */
  public final void hideAdViews() {
    FrameLayout adContainer = itemView.findViewById(R.id.native_ad_view);
    if (adContainer != null) adContainer.setVisibility(View.GONE);
    CardView adCard = itemView.findViewById(R.id.cardView);
    if (adCard != null) adCard.setVisibility(View.GONE);
  }

  public final boolean isVideoPlaying() {
    return videoPlaying;
  }

  /**
   * For each asset, a missing value hides the view and a present value shows and fills it.
   * Headline, body, call to action and stars use INVISIBLE and keep their space. Icon, price,
   * store and advertiser use GONE and collapse. A recycled holder may still show an earlier ad, so
   * each branch sets visibility both ways. With a null ad, only the container and card are made
   * visible.
   */
  public final void bindNativeAd(NativeAd ad) {
    if (ad != null) {
      // Headline
      if (ad.getHeadline() == null) {
        View headline = adView.getHeadlineView();
        if (headline != null) headline.setVisibility(View.INVISIBLE);
      } else {
        View headline = adView.getHeadlineView();
        if (headline != null) {
          headline.setVisibility(View.VISIBLE);
          // When the registered view is not a TextView, it is still made visible but keeps its old
          // content, instead of a ClassCastException being thrown.
          TextView hl = (TextView) (headline instanceof TextView ? headline : null);
          if (hl != null) hl.setText(ad.getHeadline());
        }
      }

      // Body
      if (ad.getBody() == null) {
        View body = adView.getBodyView();
        if (body != null) body.setVisibility(View.INVISIBLE);
      } else {
        View body = adView.getBodyView();
        if (body != null) {
          body.setVisibility(View.VISIBLE);
          TextView bv = (TextView) (body instanceof TextView ? body : null);
          if (bv != null) bv.setText(ad.getBody());
        }
      }

      // CTA
      if (ad.getCallToAction() == null) {
        View cta = adView.getCallToActionView();
        if (cta != null) cta.setVisibility(View.INVISIBLE);
      } else {
        View cta = adView.getCallToActionView();
        if (cta != null) {
          cta.setVisibility(View.VISIBLE);
          Button b = (Button) (cta instanceof Button ? cta : null);
          if (b != null) b.setText(ad.getCallToAction());
        }
      }

      // Icon
      if (ad.getIcon() == null) {
        View icon = adView.getIconView();
        if (icon != null) icon.setVisibility(View.GONE);
      } else {
        View icon = adView.getIconView();
        ImageView iv = (ImageView) (icon instanceof ImageView ? icon : null);
        // The icon is a NativeAd.Image, and its drawable is put into the ImageView directly.
        if (iv != null) iv.setImageDrawable(ad.getIcon().getDrawable());
        View ic = adView.getIconView();
        if (ic != null) ic.setVisibility(View.VISIBLE);
      }

      // Price
      if (ad.getPrice() == null) {
        View price = adView.getPriceView();
        if (price != null) price.setVisibility(View.GONE);
      } else {
        View price = adView.getPriceView();
        TextView p = (TextView) (price instanceof TextView ? price : null);
        if (p != null) p.setText(ad.getPrice());
        View v = adView.getPriceView();
        if (v != null) v.setVisibility(View.VISIBLE);
      }

      // Store
      if (ad.getStore() == null) {
        View store = adView.getStoreView();
        if (store != null) store.setVisibility(View.GONE);
      } else {
        View sv = adView.getStoreView();
        if (sv != null) sv.setVisibility(View.VISIBLE);
        TextView storeTv = (TextView) (sv instanceof TextView ? sv : null);
        if (storeTv != null) storeTv.setText(ad.getStore());
      }

      // Stars
      if (ad.getStarRating() == null) {
        View stars = adView.getStarRatingView();
        if (stars != null) stars.setVisibility(View.INVISIBLE);
      } else {
        View st = adView.getStarRatingView();
        RatingBar r = (RatingBar) (st instanceof RatingBar ? st : null);
        if (r != null) {
          Double v = ad.getStarRating();
          // The Double rating is narrowed to float, for example 4.5 becomes 4.5f. The bar's star
          // count and step size decide how it is drawn.
          r.setRating((float) v.doubleValue());
        }
        View rb = adView.getStarRatingView();
        if (rb != null) rb.setVisibility(View.VISIBLE);
      }

      // Advertiser
      if (ad.getAdvertiser() == null) {
        View adv = adView.getAdvertiserView();
        if (adv != null) adv.setVisibility(View.GONE);
      } else {
        View av = adView.getAdvertiserView();
        TextView tv = (TextView) (av instanceof TextView ? av : null);
        if (tv != null) tv.setText(ad.getAdvertiser());
        View avv = adView.getAdvertiserView();
        if (avv != null) avv.setVisibility(View.VISIBLE);
      }

      // Attach ad
      adView.setNativeAd(ad);

      // Media / Video
      MediaContent media = ad.getMediaContent();
      VideoController videoController = media.getVideoController();
      if (videoController.hasVideoContent()) {
        // The callbacks fire later, when the SDK reports playback changes, so videoPlaying changes
        // after bindNativeAd has returned.
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
          @Override public void onVideoEnd() {
            super.onVideoEnd();
            Log.i("NativeAdViewHolder", "Video status:  Video playback has ended.");
            // onVideoEnd marks playback as stopped.
            NativeAdViewHolder.this.setVideoPlaying(false);
          }
          @Override public void onVideoPlay() {
            super.onVideoPlay();
            Log.i("NativeAdViewHolder", "Video status:  Video playback has ended.");
            // onVideoPlay marks playback as running, although it logs the same message as onVideoEnd.
            NativeAdViewHolder.this.setVideoPlaying(true);
          }
        });
      } else {
        Log.i("NativeAdViewHolder", "Video status: Ad does not contain a video asset.");
        // Clears a true value that an earlier video ad on this recycled holder may have left
        // behind.
        videoPlaying = false;
      }
    }

    // Runs even when ad is null, which undoes an earlier hideAdViews on this row.
    FrameLayout adContainer = itemView.findViewById(R.id.native_ad_view);
    if (adContainer != null) adContainer.setVisibility(View.VISIBLE);
    CardView adCard = itemView.findViewById(R.id.cardView);
    if (adCard != null) adCard.setVisibility(View.VISIBLE);
  }

  /**
   * Called only from the video lifecycle callbacks.
   */
  private void setVideoPlaying(boolean playing) {
    this.videoPlaying = playing;
  }
}
