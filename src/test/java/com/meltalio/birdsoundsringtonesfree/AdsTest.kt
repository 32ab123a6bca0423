/*
 * Robolectric tests of the app's native and interstitial ads, driven through Host's start
 * sequence. AdLoader.answerNextLoadWith and InterstitialAd.answerNextLoadWith set the result the
 * next load receives. setUp resets the app's static state and tearDown clears both queued answers,
 * so each test begins as a fresh process would. The tests cover the main screen's ad placeholder
 * and the list's ad rows. They also cover AdFetcher's use of cached and preloaded ads and its
 * refusal to start overlapping loads, how each asset view is shown or hidden, and how an
 * interstitial that is shown, or fails to show, leads to the carousel at the clicked row.
 */
package com.meltalio.birdsoundsringtonesfree

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.leochuan.ScaleLayoutManager
import com.meltalio.birdsoundsringtonesfree.adapter.RingtoneAdapter
import com.meltalio.birdsoundsringtonesfree.data.RingtoneViewModel
import com.meltalio.birdsoundsringtonesfree.utils.AdFetcher
import com.meltalio.birdsoundsringtonesfree.utils.AdUtils
import com.meltalio.birdsoundsringtonesfree.utils.NativeAdViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsTest {
  @Before fun setUp() = Host.reset()

  @After fun tearDown() {
    // An answer no load took would otherwise carry into the next test. With no answer queued a
    // load fails, as the placeholder test's start shows.
    AdLoader.answerNextLoadWith(null)
    InterstitialAd.answerNextLoadWith(null)
  }

  /**
   * Every field except headline, price, icon and video is fixed, so assertions can expect Body,
   * Install, Store, Maker and a 4.5 rating. A null price and icon false give an ad whose price and
   * icon views get hidden.
   */
  private fun ad(headline: String?, price: String? = "Free", icon: Boolean = true, video: Boolean = false) =
      NativeAd(headline, "Body", "Install", if (icon) ColorDrawable(1) else null, price, "Store", 4.5, "Maker", video)

  private fun placeholder(main: MainActivity) = main.findViewById<FrameLayout>(R.id.adPlaceholder)

  private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

  private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility

  private fun rowHolder() = NativeAdViewHolder(LayoutInflater.from(RuntimeEnvironment.getApplication())
      .inflate(R.layout.item_ad_native, FrameLayout(RuntimeEnvironment.getApplication()), false))

  /** The stand-in's answer that no loader has taken yet. */
  private fun pendingAnswer(): NativeAd? {
    var got: NativeAd? = null
    // A throwaway loader whose callback stores what it receives. If an answer is still queued this
    // load takes it; otherwise got stays null.
    AdLoader.Builder(RuntimeEnvironment.getApplication(), "x").forNativeAd { got = it }.build()
        .loadAd(AdRequest.Builder().build())
    Host.idle()
    return got
  }

  private fun click(main: MainActivity, position: Int) {
    val list = Host.list(main)
    // Rows bind after the data arrives, so this waits until a holder exists at that position
    // before clicking it.
    Host.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
  }

  private fun adapter(main: MainActivity) = Host.list(main).adapter as RingtoneAdapter

  @Test
  fun mainScreenShowsTheNativeAdTheSplashLoaded() {
    // Queued before startMain, so the first ad load during the start takes it and the main screen
    // shows it at once.
    AdLoader.answerNextLoadWith(ad("Owl guide"))
    val main = Host.startMain()
    // The placeholder's first child is the inflated NativeAdView with the ad's assets bound.
    val view = placeholder(main).getChildAt(0) as NativeAdView
    assertEquals(View.VISIBLE, placeholder(main).visibility)
    assertEquals("Owl guide", text(view, R.id.ad_headline))
    assertEquals("Body", text(view, R.id.ad_body))
    assertEquals("Install", text(view, R.id.ad_call_to_action))
    assertEquals("Free", text(view, R.id.ad_price))
    assertEquals(View.VISIBLE, shown(view, R.id.ad_price))
    assertEquals(View.VISIBLE, shown(view, R.id.ad_icon))
  }

  @Test
  fun mainScreenHidesThePlaceholderOnFailureAndItsOneLoaderAnswersLater() {
    // No answer is queued, so the first load fails and the placeholder is GONE.
    val main = Host.startMain()
    assertEquals(View.GONE, placeholder(main).visibility)
    // A layout change asks again; a second change while that load runs starts no other load.
    AdLoader.answerNextLoadWith(ad("Late", price = null, icon = false))
    // Opening the carousel and going back are the two layout changes the comment above refers to.
    click(main, 0)
    main.onBackPressed()
    Host.idle()
    // One ad reached nativeAds, so the second layout change started no load of its own.
    assertEquals(1, BaseApplication.Companion.nativeAds.size)
    assertEquals(View.VISIBLE, placeholder(main).visibility)
    val view = placeholder(main).getChildAt(0)
    assertEquals("Late", text(view, R.id.ad_headline))
    // With a null price and no icon, both views are GONE rather than left empty.
    assertEquals(View.GONE, shown(view, R.id.ad_price))
    assertEquals(View.GONE, shown(view, R.id.ad_icon))
  }

  @Test
  fun listWithAdsOnHasAdRowsAt2And12And22ThatHideOnceTheFlagIsOff() {
    BaseApplication.setAdsEnabled(true)
    AdLoader.answerNextLoadWith(ad("Preloaded"))
    val main = Host.startMain()
    val adapter = adapter(main)
    // 25 ringtones, ad rows at 2, 12 and 22, and the final non-ringtone row: 29 items.
    assertEquals(25 + 3 + 1, adapter.itemCount)
    // View type 1 marks ad rows, and only these three positions have it.
    assertEquals(listOf(2, 12, 22), (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 1 })
    // getItemAt returns null for the three ad rows and the last row, so the 25 non-null items are
    // exactly the ringtones.
    assertEquals(25, (0 until adapter.itemCount).count { adapter.getItemAt(it) != null })
    val row = Host.list(main).findViewHolderForAdapterPosition(2)!!.itemView
    // The ad row fills its card only after the looper runs.
    Host.idle()
    assertEquals(View.VISIBLE, shown(row, R.id.cardView))
    assertEquals("Preloaded", text(row, R.id.ad_headline))
    BaseApplication.setAdsEnabled(false)
    // Turning the flag off removes no rows. Rebinding position 2 hides its card, and the wait
    // allows for the rebind landing on a later frame.
    adapter.notifyItemChanged(2)
    Host.waitUntil { shown(Host.list(main).findViewHolderForAdapterPosition(2)!!.itemView, R.id.cardView) == View.GONE }
  }

  @Test
  fun fetcherShowsCachedThenPreloadedAdAndHidesWhenThereIsNone() {
    val fetcher = AdFetcher("unit", null)
    val holder = rowHolder()
    val row = holder.itemView
    // The holder already shows Recycled. With nothing cached or preloaded and the load failing,
    // the card is expected to be GONE, not left showing the old ad.
    holder.bindNativeAd(ad("Recycled"))
    fetcher.loadAd(RuntimeEnvironment.getApplication(), holder)
    Host.idle()
    assertEquals(View.GONE, shown(row, R.id.cardView))
    // A preloaded ad shows at once; the fresh one does not replace it but is cached.
    BaseApplication.Companion.nativeAds.add(ad("Preloaded"))
    AdLoader.answerNextLoadWith(ad("Fresh"))
    fetcher.loadAd(RuntimeEnvironment.getApplication(), holder)
    assertEquals(View.VISIBLE, shown(row, R.id.cardView))
    assertEquals("Preloaded", text(row, R.id.ad_headline))
    Host.idle()
    // The Fresh answer arrived during the idle, but the row still shows Preloaded.
    assertEquals("Preloaded", text(row, R.id.ad_headline))
    fetcher.loadAd(RuntimeEnvironment.getApplication(), holder)
    // The next call binds Fresh, the answer kept from the previous load.
    assertEquals("Fresh", text(row, R.id.ad_headline))
  }

  @Test
  fun fetcherStartsNoLoadWhileOneRunsOrAVideoPlays() {
    val fetcher = AdFetcher("unit", null)
    val holder = rowHolder()
    val context = RuntimeEnvironment.getApplication()
    // The second call follows before the looper runs, while this load's result is still pending.
    fetcher.loadAd(context, holder)
    val waiting = ad("Waiting")
    AdLoader.answerNextLoadWith(waiting)
    fetcher.loadAd(context, holder)
    Host.idle()
    // The queued answer is still untaken, so the second loadAd started no load.
    assertSame(waiting, pendingAnswer())

    val video = ad("Video", video = true)
    AdLoader.answerNextLoadWith(video)
    fetcher.loadAd(context, holder)
    Host.idle()
    // With the bound ad's video playing, the next loadAd is expected to start no load.
    video.mediaContent.videoController.play()
    AdLoader.answerNextLoadWith(waiting)
    fetcher.loadAd(context, holder)
    assertSame(waiting, pendingAnswer())
    video.mediaContent.videoController.stop()
    AdLoader.answerNextLoadWith(waiting)
    fetcher.loadAd(context, holder)
    // Once the video stops, loadAd takes the queued answer, so pendingAnswer finds none.
    assertNull(pendingAnswer())
  }

  @Test
  fun adRowShowsOrHidesEachAssetView() {
    val holder = rowHolder()
    val row = holder.itemView
    holder.bindNativeAd(ad("Full"))
    // Eight asset views, each VISIBLE when every asset is present.
    val ids = listOf(R.id.ad_headline, R.id.ad_body, R.id.ad_call_to_action, R.id.ad_stars,
        R.id.ad_app_icon, R.id.ad_price, R.id.ad_store, R.id.ad_advertiser)
    assertEquals(ids.map { View.VISIBLE }, ids.map { shown(row, it) })
    assertEquals(listOf("Full", "Body", "Install", "Free", "Store", "Maker"),
        listOf(R.id.ad_headline, R.id.ad_body, R.id.ad_call_to_action, R.id.ad_price, R.id.ad_store, R.id.ad_advertiser).map { text(row, it) })
    assertEquals(4.5f, row.findViewById<RatingBar>(R.id.ad_stars).rating)
    // With every asset null, headline, body, call to action and stars go INVISIBLE and keep their
    // space, while icon, price, store and advertiser go GONE. The card itself stays visible.
    holder.bindNativeAd(NativeAd(null, null, null, null, null, null, null, null))
    assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
        View.GONE, View.GONE, View.GONE, View.GONE), ids.map { shown(row, it) })
    assertEquals(View.VISIBLE, shown(row, R.id.cardView))
  }

  @Test
  fun shownInterstitialIsTheLastOnTheScreenAndItsCloseOpensTheCarouselAtTheRow() {
    val main = Host.startMain()
    val ringtones = ViewModelProvider(main).get(RingtoneViewModel::class.java)
    val interstitial = InterstitialAd("r1")
    InterstitialAd.answerNextLoadWith(interstitial)
    // The first click opens the carousel and the idle lets the queued interstitial load; back
    // returns to the vertical list.
    click(main, 0)
    Host.idle()
    main.onBackPressed()
    click(main, 4)
    // The second click shows the interstitial instead of switching, so the list stays VERTICAL
    // until it is dismissed.
    assertTrue(interstitial.isShown())
    assertEquals(RingtoneAdapter.LayoutMode.VERTICAL, adapter(main).getLayoutMode())
    interstitial.dismiss()
    assertCarouselAt(main, 4, ringtones)
    // Dismissal opens the carousel at row 4 and clears the stored interstitial.
    assertNull(BaseApplication.Companion.interstitialAd)

    main.onBackPressed()
    // After an interstitial has been shown, the queued r2 is not stored, and row 5 opens straight
    // into the carousel.
    InterstitialAd.answerNextLoadWith(InterstitialAd("r2"))
    click(main, 5)
    Host.idle()
    assertNull(BaseApplication.Companion.interstitialAd)
    assertCarouselAt(main, 5, ringtones)
  }

  @Test
  fun interstitialThatFailsToShowOpensTheCarouselAtTheRow() {
    val main = Host.startMain()
    // show is called once before the app gets this ad, so the app's own show does not succeed. The
    // carousel at row 3 is expected anyway.
    val used = InterstitialAd("used").apply { show(main) }
    InterstitialAd.answerNextLoadWith(used)
    click(main, 0)
    Host.idle()
    main.onBackPressed()
    click(main, 3)
    assertCarouselAt(main, 3, ViewModelProvider(main).get(RingtoneViewModel::class.java))
  }

  private fun assertCarouselAt(main: MainActivity, position: Int, ringtones: RingtoneViewModel) {
    val list = Host.list(main)
    assertEquals(RingtoneAdapter.LayoutMode.HORIZONTAL, adapter(main).getLayoutMode())
    assertTrue(list.layoutManager is ScaleLayoutManager)
    // The selected ringtone is the same object as the clicked row's item.
    assertSame(adapter(main).getItemAt(position), ringtones.getSelectedRingtone())
    // Waits for the scaling layout manager to settle with the clicked row first visible.
    Host.waitUntil { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == position }
  }

  @Test
  fun errorMessagesNameTheFourRequestCodes() {
    // Codes 0 to 3 each have their own message, and 4 and -1 fall back to Unknown error.
    assertEquals(listOf("Ads: Internal error", "Ads: Invalid request", "Ads: Network error", "Ads: No fill",
        "Ads: Unknown error", "Ads: Unknown error"),
        listOf(0, 1, 2, 3, 4, -1).map { AdUtils.NativeAdBinder.getErrorMessage(it) })
  }
}
