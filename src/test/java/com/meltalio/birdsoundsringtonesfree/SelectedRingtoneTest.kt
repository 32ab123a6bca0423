/*
 * Tests what follows a tap on a ringtone row: the carousel view, the interstitial-ad rule, the
 * floating action buttons that copy the sound from assets and then set it as ringtone,
 * notification, alarm or contact ringtone, the timer, the widget guide, the rate dialog and the
 * permission results. Every helper reads the lateinit main that start() assigns, so start() must
 * run first. act() chains start, a tap on row 0, a button click and a wait for the copy to finish.
 * System settings, contacts, alarms and dialogs are read back through the Robolectric shadows.
 */
package com.meltalio.birdsoundsringtonesfree

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity.RESULT_OK
import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.media.RingtoneManager.TYPE_ALARM
import android.media.RingtoneManager.TYPE_NOTIFICATION
import android.media.RingtoneManager.TYPE_RINGTONE
import android.media.RingtoneManager.getActualDefaultRingtoneUri
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract.Contacts
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.test.platform.app.InstrumentationRegistry
import com.android.providers.contacts.ContactsProvider
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.leochuan.ScaleLayoutManager
import com.meltalio.birdsoundsringtonesfree.data.RingtoneViewModel
import com.meltalio.birdsoundsringtonesfree.data.RingtonesDB
import com.meltalio.birdsoundsringtonesfree.utils.AppPrefs
import com.meltalio.birdsoundsringtonesfree.utils.MediaPlayerReceiver
import com.wx.wheelview.widget.WheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelectedRingtoneTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Reassigned by each start(); a helper called before the first start() throws because the
   * property is still uninitialized.
   */
  private lateinit var main: MainActivity

  @Before fun setUp() = Host.reset()

  private fun start() { main = Host.startMain() }
  /**
   * Scoped to the activity, so it returns the same view model the screen uses and sel() sees the
   * screen's selection.
   */
  private fun vm() = ViewModelProvider(main).get(RingtoneViewModel::class.java)
  private fun sel() = vm().getSelectedRingtone()!!
  /**
   * The stored location of the selected ringtone; the tests compare it with the URIs written to
   * system settings, contacts and the player.
   */
  private fun uri() = sel().getLocationFilesystem()
  /**
   * Waits until the row's view holder exists, because a row has none before layout. The idle
   * afterwards runs the work the click posts.
   */
  private fun tap(row: Int) { Host.waitUntil { Host.list(main).findViewHolderForAdapterPosition(row) != null }; Host.list(main).findViewHolderForAdapterPosition(row)!!.itemView.performClick(); Host.idle() }
  /**
   * Unlike click(), press() does not idle, so a test can see the loading layout while the copy is
   * still running.
   */
  private fun press(id: Int) = main.findViewById<View>(id).performClick()
  private fun click(id: Int) { press(id); Host.idle() }
  /**
   * Moves the looper clock forward, by 2 seconds unless told otherwise. Smooth scrolling and the
   * delayed rate dialog both need this.
   */
  private fun later(seconds: Long = 2) = Host.idle(Duration.ofSeconds(seconds))
  private fun fab() = main.findViewById<FloatingActionMenu>(R.id.fabMenu)
  private fun carousel() = Host.list(main).layoutManager is ScaleLayoutManager
  private fun loading() = main.findViewById<View>(R.id.loadingLayout).visibility == View.VISIBLE
  /**
   * Copying is running while the loading layout is visible, so this waits until the layout is
   * hidden again.
   */
  private fun copied() = Host.waitUntil { !loading() }
  private fun act(id: Int) { start(); tap(0); click(id); copied() }
  private fun toasted(id: Int) = assertEquals(main.getString(id), ShadowToast.getTextOfLatestToast())
  /**
   * getShownDialogs keeps every dialog shown so far, so the count of rate dialogs only grows; a
   * rate dialog is recognised by its btnYes view.
   */
  private fun rates() = ShadowDialog.getShownDialogs().filter { it.findViewById<View?>(R.id.btnYes) != null }
  private fun answer(id: Int) = rates().last().findViewById<View>(id).performClick()
  private fun rated() = AppPrefs.accessor.isUserRated(app)
  /**
   * The permission names are blank strings, one per grant; the tests drive the handler only
   * through the request code and the grant results.
   */
  private fun result(code: Int, vararg grants: Int) = main.onRequestPermissionsResult(code, Array(grants.size) { "" }, grants)
  /**
   * Takes activities started for a result one by one until a PICK intent appears, discarding the
   * others; returns null when there is none.
   */
  private fun picker() = generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_PICK }
  /**
   * The system default for that sound type, as a string, or null when it is unset.
   */
  private fun setting(type: Int) = getActualDefaultRingtoneUri(app, type)?.toString()
  private fun timer(id: Int) = main.supportFragmentManager.findFragmentByTag("TimerPickerDialog")!!.requireView().findViewById<View>(id)
  /**
   * Allows or blocks the WRITE_SETTINGS app-op for this app, which decides whether the app may
   * change system sound settings.
   */
  private fun canWrite(yes: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
      Process.myUid(), app.packageName, if (yes) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

  @Test
  fun tapOpensTheCarouselBackLeaves() {
    start(); tap(2)
    val list = Host.list(main)
    // Tapping a row switches the list to the scaling carousel with page snapping and shows the
    // floating menu.
    assertTrue(carousel() && list.onFlingListener is PagerSnapHelper && !fab().isMenuButtonHidden)
    assertEquals("Nightjar", sel().getFileName())
    // The selection follows the carousel: after scrolling to position 5, Dove is selected instead
    // of Nightjar.
    list.smoothScrollToPosition(5); later()
    assertEquals("Dove", sel().getFileName())
    main.onBackPressed()
    assertTrue(!carousel() && fab().isMenuButtonHidden)
    // The first Back leaves the carousel and hides the floating menu; the second finishes the
    // screen and resets the shared load count to 0.
    main.onBackPressed(); assertTrue(main.isFinishing && BaseApplication.getLoadCount() == 0)
  }

  @Test
  fun interstitialCountRule() {
    val ad = InterstitialAd("one")
    start(); InterstitialAd.answerNextLoadWith(ad); tap(0)  // first tap, an ad loaded
    assertTrue(carousel() && !ad.isShown)
    main.onBackPressed(); tap(2)  // second tap: the ad, its close opens the carousel
    // On the second tap the loaded ad is shown instead of the carousel; the carousel opens only
    // once the ad is dismissed.
    assertTrue(ad.isShown && !carousel())
    ad.dismiss(); Host.idle(); assertTrue(carousel())
    val late = InterstitialAd("two").also { BaseApplication.setInterstitialAd(it) }
    main.onBackPressed(); tap(1)  // after one was shown: no ad
    assertTrue(carousel() && !late.isShown)
    BaseApplication.setInterstitialAd(null)
    // On a fresh screen, setting the count to 1 makes the next tap count as a second tap; with no
    // ad loaded the carousel opens at once.
    start(); BaseApplication.setLoadCount(1); tap(0); assertTrue(carousel())  // second tap without an ad
  }

  @Test
  fun actionCopiesFromAssetsFirstThenRunsIt() {
    start(); tap(0); press(R.id.fabSms)
    // The loading layout is visible right after the press and hides once the copy finishes.
    assertTrue(loading()); copied()
    val uri = uri()!!
    // The copied file has the same bytes as the asset sound1.mp3.
    assertEquals(app.assets.open("sound1.mp3").use { it.readBytes().toList() }, app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes().toList() })
    val dbs: RingtonesDB.Companion = RingtonesDB.Companion
    val db = dbs.getDatabase(app)!!.openHelper.readableDatabase
    // group_concat joins every downloaded location with commas, so an exact match means exactly
    // one row is marked downloaded and it holds this URI.
    assertEquals(uri, db.query("SELECT group_concat(locationFilesystem) FROM ringtones WHERE isDownloaded").use { it.moveToFirst(); it.getString(0) })
    assertEquals(uri, setting(TYPE_NOTIFICATION))
    // A location that is missing from assets makes the copy fail: the error toast appears and the
    // loading layout is hidden.
    tap(1); sel().setLocationFilesystem("missing.mp3"); click(R.id.fabAlarm)
    toasted(R.string.error_msg); assertFalse(loading())
  }

  @Test
  fun setAsRingtoneNotificationAndAlarmThenRate() {
    start(); tap(0)
    // The floating menu's own toggle button is the child FloatingActionButton with no id.
    val menu = (0 until fab().childCount).map { fab().getChildAt(it) }.first { it is FloatingActionButton && it.id == View.NO_ID }
    // The first click opens the menu; the second click, a second later, sets the ringtone.
    menu.performClick(); later(1); menu.performClick(); copied()  // opens, then sets
    assertEquals(uri(), setting(TYPE_RINGTONE))
    toasted(R.string.complete)
    // No rate dialog appears at once; one appears after two more seconds.
    assertEquals(0, rates().size); later()
    assertEquals(1, rates().size); answer(R.id.btnNotNow)
    press(R.id.fabSms); press(R.id.fabAlarm)  // on the device: at once
    assertTrue(setting(TYPE_NOTIFICATION) == uri() && setting(TYPE_ALARM) == uri())
    toasted(R.string.sound_added_to_alarm_list); later(3)
    // After Not now, this screen shows no second rate dialog, and the user is not marked as rated.
    assertTrue(rates().size == 1 && !rated())  // once per screen
    // act() starts a new screen, so the rate dialog can appear again. Yes stores the rating and
    // opens the store page for this package.
    act(R.id.fabAlarm); later(); answer(R.id.btnYes)
    assertTrue(rated() && shadowOf(app).nextStartedActivity.dataString!!.endsWith("id=" + app.packageName))
    act(R.id.fabAlarm); later()
    // Once the user has rated, a new screen shows no dialog, so the count stays at 2.
    assertEquals(2, rates().size)  // answered: no more
  }

  @Test
  fun writeSettingsScreenAndPermissionResults() {
    // Writing settings is blocked and a settings screen can resolve, so setting the alarm sends
    // the user to the write-settings page instead.
    canWrite(false); shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
        Uri.parse("package:" + app.packageName)), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "S" } })
    act(R.id.fabAlarm)
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    canWrite(true); InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)  // back with it granted: the action runs
    assertEquals(uri(), setting(TYPE_ALARM))
    // Request code 101 is the write-settings path of the SMS button; a denied result shows the
    // system-write toast.
    canWrite(false); click(R.id.fabSms); result(101, PERMISSION_DENIED)
    toasted(R.string.permission_system_write)
    // A grant with the app-op now allowed sets the notification sound.
    click(R.id.fabSms); canWrite(true); result(101, PERMISSION_GRANTED)
    assertEquals(uri(), setting(TYPE_NOTIFICATION))
    // Request code 100 with no grants shows the storage rationale toast; a grant copies row 1,
    // which was not yet downloaded.
    tap(1); result(100); toasted(R.string.permission_storage_rationale)
    result(100, PERMISSION_GRANTED); copied()
    assertTrue(sel().isDownloaded())
    // Request code 102 needs both contact grants; with one denied, the toast appears and no
    // contact picker starts.
    click(R.id.fabContact); result(102, PERMISSION_GRANTED, PERMISSION_DENIED)
    toasted(R.string.permission_storage_denied); assertNull(picker())
  }

  @Test
  fun contactRingtone() {
    act(R.id.fabContact)
    assertEquals(setOf(WRITE_CONTACTS, READ_CONTACTS), shadowOf(main).lastRequestedPermission.requestedPermissions.toSet())
    shadowOf(app).grantPermissions(WRITE_CONTACTS, READ_CONTACTS); result(102, PERMISSION_GRANTED, PERMISSION_GRANTED)
    val picker = picker()!!
    // Inserts a contact and returns its URI as the picker's result; the app then writes the copied
    // URI into that contact's CUSTOM_RINGTONE.
    val ann = app.contentResolver.insert(Contacts.CONTENT_URI, ContentValues().apply { put(Contacts.DISPLAY_NAME, "Ann") })!!
    shadowOf(main).receiveResult(picker.intent, RESULT_OK, Intent().setData(ann))
    app.contentResolver.query(ann, null, null, null, null)!!.use {
      assertTrue(it.moveToFirst() && it.getString(it.getColumnIndex(Contacts.CUSTOM_RINGTONE)) == uri())
    }
    toasted(R.string.complete)
    click(R.id.fabContact)  // a contacts provider that takes no write
    // Replaces the contacts provider with one whose update changes 0 rows, so the next contact
    // pick ends with the error toast.
    ShadowContentResolver.registerProviderInternal(Contacts.CONTENT_URI.authority, object : ContactsProvider() {
      override fun update(u: Uri, v: ContentValues?, w: String?, a: Array<String>?) = 0
    }.apply { insert(Contacts.CONTENT_URI, ContentValues()) })
    shadowOf(main).receiveResult(picker()!!.intent, RESULT_OK, Intent().setData(ann))
    toasted(R.string.error_msg)
  }

  @Test
  fun timerSchedulesTheWheelsSecondsCancelNothing() {
    act(R.id.fabTimer)
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    // Cancel schedules no alarm.
    timer(R.id.btn_cancel).performClick(); Host.idle()
    assertNull(alarms.peekNextScheduledAlarm())
    // Selects each of the first 15 wheel items in turn, sets the timer and takes the alarm's delay
    // in whole seconds; integer division drops the milliseconds that pass during the click.
    val seconds = (0 until 15).map { index ->
      click(R.id.fabTimer)
      (timer(R.id.timer_picker) as WheelView).performItemClick(null, index, 0)
      val now = System.currentTimeMillis()
      timer(R.id.btn_set).performClick(); Host.idle()
      (alarms.peekNextScheduledAlarm()!!.triggerAtTime - now) / 1000
    }
    // Wheel index to delay: index 0 is 5 seconds, index 6 is 45 seconds and index 14 is 3600
    // seconds.
    assertEquals(listOf(5L, 10, 15, 20, 25, 30, 45, 60, 120, 300, 600, 1200, 1800, 2700, 3600), seconds)
    val alarm = alarms.nextScheduledAlarm!!
    // The alarm is an exact wall-clock alarm that wakes the device, with no delivery window.
    assertTrue(alarm.type == AlarmManager.RTC_WAKEUP && alarm.windowLengthMs == 0L)
    // Firing the alarm's PendingIntent makes MediaPlayerReceiver play the selected URI; its static
    // player is read through reflection.
    alarm.operation!!.send(); Host.idle()
    val player = MediaPlayerReceiver::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(null) as MediaPlayer
    assertTrue(player.isPlaying && shadowOf(player).sourceUri.toString() == uri())
  }

  @Test
  fun widgetGuide() {
    act(R.id.fabWidget)
    val guide = main.supportFragmentManager.findFragmentByTag("WidgetManualDialog")!!
    // The widget guide text includes the app name, and its OK button removes the dialog fragment.
    assertTrue(guide.requireView().findViewById<TextView>(R.id.dialogText).text.contains(main.getString(R.string.app_name)))
    guide.requireView().findViewById<View>(R.id.btn_ok).performClick(); Host.idle()
    assertFalse(guide.isAdded)
  }

  @Test
  fun rewardedOrNoSelectionStartsNothing() {
    // A rewarded ringtone starts no copy; clearing the selection does the same.
    start(); tap(0); sel().setRewarded(true); press(R.id.fabSms)  // rewarded: nothing started
    assertFalse(loading())
    vm().setSelectedRingtone(null); press(R.id.fabSms); assertFalse(loading())  // nothing selected
  }
}
