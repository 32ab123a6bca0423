/*
 * Tests SplashActivity: the first-run consent dialog, how the consent lookup's answer sets the
 * InMobi gdpr value and the stored consent status, the ad loads it keeps in BaseApplication's
 * companion, and when it opens the main screen relative to its animation and the ads. launch()
 * builds a splash, and openedMain() takes the next started activity off the queue, so one test can
 * launch several times and check each launch in turn. Ads and lookups are answered ahead of time
 * through answerNextLoadWith and answerNextLookupWith.
 */
package com.meltalio.birdsoundsringtonesfree

import android.net.ConnectivityManager
import android.provider.Settings
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.inmobi.InMobiConsent
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltalio.birdsoundsringtonesfree.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The companion holds the ad state that the splash and the main screen share across activities.
   */
  private val appState = BaseApplication.Companion

  @Before fun setUp() = Host.reset()

  /** Launches the splash as the launcher does; setup() runs the main looper. */
  private fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

  /**
   * With no dialog shown yet, the null latest dialog counts as not showing.
   */
  private fun dialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true

  /** Takes the next activity the app started: true when it is the main screen. */
  private fun openedMain() = shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name

  /**
   * The gdpr value in InMobi's consent object; the tests expect "1" or "0" depending on the run
   * and the lookup's answer.
   */
  private fun gdpr() = InMobiConsent.getConsentObj().getString("gdpr")

  private fun storedConsent() = ConsentInformation.getInstance(app).consentStatus

  @Test
  fun firstRunDialogOkOpensMainAndStoresTheFirstRun() {
    val splash = launch()
    val dialog = ShadowDialog.getLatestDialog()
    assertTrue(dialog.isShowing)
    // The dialog cannot be cancelled, so only its OK button leads on.
    assertFalse(shadowOf(dialog).isCancelable)
    val text = dialog.findViewById<TextView>(R.id.dialogText)
    assertEquals(app.getText(R.string.dialogContent).toString(), text.text.toString())
    // The consent text holds exactly one link, and LinkMovementMethod makes it clickable.
    assertEquals(1, (text.text as Spanned).getSpans(0, text.length(), URLSpan::class.java).size)
    assertTrue(text.movementMethod is LinkMovementMethod)
    assertNull(shadowOf(app).peekNextStartedActivity())

    dialog.findViewById<Button>(R.id.dialogButtonOk).performClick()
    assertFalse(dialog.isShowing)
    val progress = splash.findViewById<ProgressBar>(R.id.splashProgressBar)
    // The progress bar shows from OK until the pending work runs on idle, then hides once the main
    // screen opens.
    assertEquals(View.VISIBLE, progress.visibility)
    Host.idle()
    assertTrue(openedMain())
    assertTrue(splash.isFinishing)
    assertEquals(View.GONE, progress.visibility)
    // OK ends the first run, sets gdpr to "1" and stores PERSONALIZED consent.
    assertFalse(AppPrefs.accessor.isFirstRun(app))
    assertEquals("1", gdpr())
    assertEquals(ConsentStatus.PERSONALIZED, storedConsent())
  }

  @Test
  fun failedLookupOpensNoDialogOnALaterRunOrOffline() {
    AppPrefs.accessor.setFirstRun(false, app)
    launch()
    // On a later run no dialog appears, main opens directly and gdpr is "0".
    assertFalse(dialogShown())
    assertTrue(openedMain())
    assertEquals("0", gdpr())

    AppPrefs.accessor.setFirstRun(true, app)
    // With no active network the first run also skips the dialog and opens main.
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    launch()
    assertFalse(dialogShown())
    assertTrue(openedMain())
  }

  @Test
  fun answeredLookupGoesOnWhenKnownOrOutsideTheRegionAndAsksWhenUnknown() {
    // A known status with the flag true is stored as given and sets gdpr to "1".
    ConsentInformation.answerNextLookupWith(ConsentStatus.NON_PERSONALIZED, true)
    launch()
    assertFalse(dialogShown())
    assertTrue(openedMain())
    assertEquals("1", gdpr())
    assertEquals(ConsentStatus.NON_PERSONALIZED, storedConsent())

    // With the flag false the known status is not kept: gdpr is "0" and PERSONALIZED is stored.
    ConsentInformation.answerNextLookupWith(ConsentStatus.NON_PERSONALIZED, false)
    launch()
    assertFalse(dialogShown())
    assertTrue(openedMain())
    assertEquals("0", gdpr())
    assertEquals(ConsentStatus.PERSONALIZED, storedConsent())

    // An UNKNOWN status with the flag true shows the consent dialog and starts nothing.
    ConsentInformation.answerNextLookupWith(ConsentStatus.UNKNOWN, true)
    launch()
    assertTrue(dialogShown())
    assertNull(shadowOf(app).peekNextStartedActivity())
  }

  @Test
  fun mainOpensWhenTheAdsFinishIfTheAnimationHasStopped() {
    AppPrefs.accessor.setFirstRun(false, app)
    // With system animations off the animation stops as soon as it starts, before the ads finish.
    Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    val ad = InterstitialAd("splash-response-2")
    InterstitialAd.answerNextLoadWith(ad)
    launch()
    assertSame(ad, appState.interstitialAd)
    assertTrue(openedMain())
    // Main is started exactly once: the queue is empty after openedMain() takes it.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun mainOpensWhenTheAnimationEndsIfItStillRunsWhenTheAdsFinish() {
    AppPrefs.accessor.setFirstRun(false, app)
    // Frames run only as the test moves the clock, so the ads finish while the animation runs.
    ShadowChoreographer.setPaused(true)
    val splash = launch()
    // After 500 ms the ads are done but the animation still runs, so main has not started.
    Host.idle(Duration.ofMillis(500))
    assertTrue(splash.findViewById<LottieAnimationView>(R.id.splashAnimation).isAnimating)
    assertNull(shadowOf(app).peekNextStartedActivity())
    // Two more seconds let the animation end, which opens main exactly once.
    Host.idle(Duration.ofSeconds(2))
    assertTrue(openedMain())
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun loadedAdsAreKeptAndMainShowsTheInterstitialOnce() {
    val ad = InterstitialAd("splash-response-1")
    val native = NativeAd("Ad", null, null, null, null, null, null, null)
    InterstitialAd.answerNextLoadWith(ad)
    AdLoader.answerNextLoadWith(native)
    Host.splash()
    assertSame(ad, appState.interstitialAd)
    assertEquals(listOf(native), appState.nativeAds)
    // Crashlytics records the interstitial's response id under a custom key.
    assertEquals("splash-response-1", FirebaseCrashlytics.getInstance().customKeys["interstitial_ad_response_id"])

    val intent = shadowOf(app).nextStartedActivity
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // Waits until the list holds more than one item; by then the main screen has shown the kept
    // interstitial and cleared it from the companion, so it shows only once.
    Host.waitUntil { Host.list(main.get()).adapter?.itemCount ?: 0 > 1 }
    assertTrue(ad.isShown)
    assertNull(appState.interstitialAd)
  }

  @Test
  fun backResetsTheSharedAdStateAndLateAdsAreDropped() {
    val splash = launch()
    InterstitialAd.answerNextLoadWith(InterstitialAd("late"))
    // OK starts the loads, answered with a late ad.
    ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialogButtonOk).performClick()
    appState.loadCount = 2
    appState.nativeAds.add(NativeAd("Ad", null, null, null, null, null, null, null))
    // Back clears the kept ad, the load count and the native ads; the late ad is dropped and main
    // never starts.
    splash.onBackPressed()
    Host.idle()
    assertTrue(splash.isFinishing)
    assertNull(appState.interstitialAd)
    assertEquals(0, appState.loadCount)
    assertTrue(appState.nativeAds.isEmpty())
    assertNull(shadowOf(app).peekNextStartedActivity())
  }
}
