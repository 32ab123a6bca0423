package com.meltalio.birdsoundsringtonesfree

import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import com.android.providers.contacts.ContactsProvider
import com.meltalio.birdsoundsringtonesfree.data.RingtonesDB
import java.time.Duration

/**
 * The host's part of a start, shared by the start command and the tests: what Android and the user
 * do around the app. Robolectric has made BaseApplication from the manifest; this launches
 * SplashActivity, taps OK on the consent dialog when it shows, runs the main looper, and starts
 * the MainActivity that the splash asked for. The host has no audio decoder, so every sound gets
 * media info (8 s), and no contacts provider, so the stand-in in stubs/ is registered.
 */
object Host {
  /** App statics outlive a test in Robolectric's sandbox: start each test as a new process would. */
  fun reset() {
    // The field is private, so it is set through reflection. Clearing it makes the next
    // getDatabase build against this test's Application.
    RingtonesDB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // The factory keeps the first test's Application, and so its database and assets.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    BaseApplication.Companion.reset()
    // Menu and ads start off, so each test turns on only what it needs.
    BaseApplication.setMenuShown(false)
    BaseApplication.setAdsEnabled(false)
  }

  fun idle(time: Duration = Duration.ZERO) {
    shadowOf(Looper.getMainLooper()).idleFor(time)
  }

  /** Runs the main looper until [done], letting Room's and the app's threads finish their work. */
  fun waitUntil(done: () -> Boolean) {
    // This waits up to 400 × 25 ms, about 10 s of real time, before it fails.
    repeat(400) {
      idle()
      if (done()) return
      // Idling the looper does not run background threads, so the sleep gives Room and the app's
      // threads real time.
      Thread.sleep(25)
    }
    throw AssertionError("timed out")
  }

  /** The device's contacts, which Robolectric has none of (its media store is FakeMediaProvider). */
  fun providers() {
    // The provider is registered only when none is set for the contacts authority.
    if (ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI) == null) {
      Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }
  }

  fun splash(): ActivityController<SplashActivity> {
    providers()
    // Robolectric clears the media info after each test.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8000, 0) }
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
    idle()
    // The consent dialog may not show, hence the null-safe calls.
    ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.dialogButtonOk)?.performClick()
    // Three seconds of looper time lets the splash's delayed work run, so it asks for
    // MainActivity.
    idle(Duration.ofSeconds(3))
    return splash
  }

  fun startMain(): MainActivity {
    splash()
    // The splash's own intent is reused so MainActivity receives whatever extras it set.
    val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // itemCount includes the trailing row, so a count above 1 means at least one ringtone has
    // arrived.
    waitUntil { list(main).adapter?.itemCount ?: 0 > 1 }
    return main
  }

  fun list(main: MainActivity): RecyclerView = main.findViewById(R.id.ringtonesListView)
}
