/*
 * HostWidgetManager lets updates addressed to the widget provider reach each widget's views, which
 * the tests read through the shadow. The tests cover the widget declaration, the configure screen
 * and MediaPlayerReceiver playback. download() marks seeded rows as downloaded, configure()
 * creates a widget id and opens the configure screen, and pick() clicks a row there, which binds
 * the play button's PendingIntent. tap() clicks that button through the widget's views, and the
 * receiver's static player is read through reflection. setUp() clears the statics a previous test
 * may have left behind.
 */
package com.meltalio.birdsoundsringtonesfree

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.util.Log
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltalio.birdsoundsringtonesfree.data.Ringtone
import com.meltalio.birdsoundsringtonesfree.data.RingtonesDB
import com.meltalio.birdsoundsringtonesfree.utils.AppPrefs
import com.meltalio.birdsoundsringtonesfree.utils.MediaPlayerReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The launcher's part the stock shadow lacks: an update by provider reaches each of its widgets. */
@Implements(AppWidgetManager::class)
class HostWidgetManager : ShadowAppWidgetManager() {
  @Implementation
  fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWidgetManager::class])
class WidgetTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each access fetches the shadow of the current AppWidgetManager.
   */
  private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
  /**
   * Two media URIs used as download locations; tests compare them with stored values as strings.
   */
  private val a = "content://media/external/audio/media/1"
  private val b = "content://media/external/audio/media/2"
  /**
   * A reflective handle on the receiver's static player field; get and set take null because the
   * field is static.
   */
  private val player = MediaPlayerReceiver::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }

  @Before fun setUp() {
    Host.reset()
    // Robolectric clears the shadow's statics after each test: media info and the receiver's player.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8000, 0) }
    // Clears the player so each test starts with nothing playing.
    player.set(null, null)
  }

  /** Marks the first seeded rows downloaded at [locations], as the app's copy does. */
  private fun download(vararg locations: String) {
    val db: RingtonesDB.Companion = RingtonesDB.Companion
    val dao = db.getDatabase(app).ringtoneDao()
    var rows: List<Ringtone>? = null
    // Observes the LiveData and waits until all 25 seeded rows have arrived before marking any.
    dao.getAll().observeForever { rows = it }
    Host.waitUntil { rows?.size == 25 }
    // Rows are taken in list order, so download(a, b) marks Mallard with a and the second row with
    // b.
    val picked = rows!!.take(locations.size).mapIndexed { i, r -> r.apply { locationFilesystem = locations[i]; isDownloaded = true } }
    // The update runs on a separate thread that is joined, so the rows are written before the
    // method returns.
    Thread { dao.update(*picked.toTypedArray()) }.apply { start(); join() }
  }

  /** The launcher adds a widget and opens its configure screen with the widget id. */
  private fun configure(): Pair<Int, ConfigureWidgetActivity> {
    // Creates a new widget of this provider and returns its id.
    val id = widgets.createWidget(RingtoneWidgetProvider::class.java, R.layout.layout_widget)
    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    return id to Robolectric.buildActivity(ConfigureWidgetActivity::class.java, intent).setup().get()
  }

  private fun rows(screen: Activity): RecyclerView = screen.findViewById(R.id.list_ringtones)

  private fun pick(row: Int): Int {
    val (id, screen) = configure()
    // Waits until the configure list holds that row before clicking it.
    Host.waitUntil { rows(screen).childCount > row }
    rows(screen).getChildAt(row).performClick()
    return id
  }

  /**
   * FLAG_NO_CREATE returns the existing broadcast for this widget, or null if configure never
   * bound one. The request code is the widget id, so each widget has its own intent.
   */
  private fun button(id: Int): PendingIntent = PendingIntent.getBroadcast(app, id,
      Intent(app, MediaPlayerReceiver::class.java).setAction("actionPlay"), PendingIntent.FLAG_NO_CREATE)

  private fun playButton(id: Int) = widgets.getViewFor(id).findViewById<ImageView>(R.id.btn_play_pause)

  private fun tap(id: Int) {
    playButton(id).performClick()
    Host.idle()
  }

  private fun image(id: Int) = shadowOf(playButton(id).drawable).createdFromResId

  /**
   * Null once the receiver has cleared the player, as after a stop or when playback ends.
   */
  private fun player() = player.get(null) as MediaPlayer?

  @Test
  fun widgetIsDeclaredWithItsLayoutAndConfigureScreen() {
    val info = app.packageManager.getReceiverInfo(ComponentName(app, RingtoneWidgetProvider::class.java), PackageManager.GET_META_DATA)
    val xml = app.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
    // Moves the parser forward to the appwidget-provider element.
    while (xml.name != "appwidget-provider") xml.next()
    val ns = "http://schemas.android.com/apk/res/android"
    assertEquals(R.layout.layout_widget, xml.getAttributeResourceValue(ns, "initialLayout", 0))
    assertEquals(ConfigureWidgetActivity::class.java.name, xml.getAttributeValue(ns, "configure"))
  }

  @Test
  fun configureListsDownloadedAndBindsThePickedOne() {
    download(a, b)
    val (id, screen) = configure()
    // Only downloaded rows are listed, so two downloads give two rows.
    Host.waitUntil { rows(screen).childCount == 2 }
    assertEquals("Mallard", (rows(screen).getChildAt(0) as TextView).text)
    rows(screen).getChildAt(1).performClick()
    assertTrue(screen.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    // Picking row 1 binds b and the widget id into that widget's play intent.
    val bound = shadowOf(button(id))
    assertEquals(id, bound.requestCode)
    assertEquals(b, bound.savedIntent.getStringExtra("extraRingtoneUri"))
    assertEquals(id, bound.savedIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
  }

  @Test
  fun leavingWithoutPickOrPickingOneWithoutLocationStaysCancelled() {
    // One downloaded row with an empty location.
    download("")
    val (_, left) = configure()
    left.finish()
    // Leaving without a pick keeps the result CANCELED; picking the row with no location finishes
    // the screen with CANCELED as well.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(left).resultCode)
    val (_, screen) = configure()
    Host.waitUntil { rows(screen).childCount == 1 }
    rows(screen).getChildAt(0).performClick()
    assertTrue(screen.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
  }

  @Test
  fun tapPlaysThenTapAgainStops() {
    download(a)
    val id = pick(0)
    tap(id)
    // The first tap plays, shows the stop icon and stores the URI as the widget ringtone.
    assertTrue(player()!!.isPlaying)
    assertEquals(R.drawable.btn_ringtone_stop, image(id))
    assertEquals(a, AppPrefs.accessor.getWidgetRingtone(app).toString())
    tap(id)
    // A second tap clears the player and shows the play icon.
    assertNull(player())
    assertEquals(R.drawable.btn_ringtone_play, image(id))
  }

  @Test
  fun tapOnAnotherWidgetWhilePlayingResetsAllAndPlaysTheNewOne() {
    download(a, b)
    val first = pick(0)
    val second = pick(1)
    tap(first)
    tap(second)
    // Tapping another widget resets the first to play and plays the new URI.
    assertEquals(R.drawable.btn_ringtone_play, image(first))
    assertEquals(R.drawable.btn_ringtone_stop, image(second))
    assertTrue(player()!!.isPlaying)
    assertEquals(b, AppPrefs.accessor.getWidgetRingtone(app).toString())
  }

  @Test
  fun endOfPlaybackOrAnErrorShowsPlayAgainWithTheErrorText() {
    download(a)
    val id = pick(0)
    tap(id)
    // The media info gives a duration of 8000 ms, so 9 seconds pass the end of playback and
    // completion resets the widget.
    Host.idle(Duration.ofSeconds(9))
    assertEquals(R.drawable.btn_ringtone_play, image(id))
    assertNull(player())
    // Each (what, extra) error pair leads to the logged message given, and the icon goes back to
    // play.
    for ((what, extra, text) in listOf(Triple(100, -110, "Media server died: timed out"),
        Triple(1, 0, "Unknown error in media player"), Triple(0, Int.MIN_VALUE, ": low-level system error"))) {
      tap(id)
      assertEquals(R.drawable.btn_ringtone_stop, image(id))
      shadowOf(player()).invokeErrorListener(what, extra)
      assertEquals(R.drawable.btn_ringtone_play, image(id))
      assertEquals(text, ShadowLog.getLogsForTag("MediaPlayerReceiver").last { it.type == Log.ERROR }.msg)
    }
  }

  @Test
  fun widgetIdAndUriComeFromTheExtras() {
    download(a)
    val id = pick(0)
    app.sendBroadcast(Intent(app, MediaPlayerReceiver::class.java).setAction("actionPlay"))
    Host.idle()
    // Without a widget id extra, nothing plays and no ringtone is stored.
    assertNull(player())
    assertNull(AppPrefs.accessor.getWidgetRingtone(app))
    app.sendBroadcast(Intent(app, MediaPlayerReceiver::class.java).setAction("actionPlay").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    Host.idle()
    assertEquals(R.drawable.btn_ringtone_stop, image(id))
    // With the id but no URI extra, playback starts and the stored ringtone is an empty URI
    // string.
    assertEquals("", AppPrefs.accessor.getWidgetRingtone(app).toString())
  }
}
