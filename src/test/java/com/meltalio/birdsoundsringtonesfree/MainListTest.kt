/*
 * Robolectric tests of the main ringtone list. They cover row text and the last row's developer
 * page, search, the mode spinner, favourites, play and stop, downloaded rows, going offline, and
 * ad rows in a short list. Each test starts through Host and pauses frames, so playback progress
 * and scrolling advance only when frames() moves the clock. State is checked by polling with
 * until(), because Room and the app's threads deliver updates at any time. Database writes run
 * through store() on their own thread, which is joined before the test goes on.
 */
package com.meltalio.birdsoundsringtonesfree

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.leochuan.ViewPagerLayoutManager
import com.meltalio.birdsoundsringtonesfree.adapter.ImageSpinnerAdapter
import com.meltalio.birdsoundsringtonesfree.adapter.RingtoneAdapter
import com.meltalio.birdsoundsringtonesfree.data.PlayerViewModel
import com.meltalio.birdsoundsringtonesfree.data.Resource
import com.meltalio.birdsoundsringtonesfree.data.Ringtone
import com.meltalio.birdsoundsringtonesfree.data.RingtoneViewModel
import com.meltalio.birdsoundsringtonesfree.data.RingtonesDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainListTest {
  @Before fun setUp() = Host.reset()

  /** Then frames come only as the clock moves: else any idle would play a sound to its end. */
  private fun start() = Host.startMain().also { ShadowChoreographer.setPaused(true) }

  /** A pending frame holds back the looper's other work. */
  private fun frames() = repeat(3) { Host.idle(Duration.ofMillis(20)) }
  /**
   * Moves frames on each poll, since with frames paused a pending frame would stall the work being
   * waited for.
   */
  private fun until(done: () -> Boolean) = Host.waitUntil { frames(); done() }

  private val app get() = RuntimeEnvironment.getApplication()
  private val db: RingtonesDB.Companion = RingtonesDB.Companion
  /**
   * Looked up on each use, since Host.reset clears the database singleton between tests.
   */
  private val dao get() = db.getDatabase(app).ringtoneDao()
  private fun adapter(main: MainActivity) = Host.list(main).adapter as RingtoneAdapter
  /**
   * Drops the last item, the non-ringtone row, and casts the rest. Ads are off unless a test turns
   * them on, and an ad row is not a Ringtone.
   */
  private fun names(main: MainActivity) = adapter(main).run { (0 until itemCount - 1).map { (getItemAt(it) as Ringtone).fileName } }
  private fun ringtone(main: MainActivity, pos: Int) = adapter(main).getItemAt(pos) as Ringtone
  private fun selected(main: MainActivity) = ViewModelProvider(main).get(RingtoneViewModel::class.java).selectedRingtone
  private fun player(main: MainActivity) = ViewModelProvider(main).get(PlayerViewModel::class.java)
  private fun icon(view: View) = shadowOf((view as ImageView).drawable).createdFromResId
  private fun action(main: MainActivity, id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).actionView!!

  /**
   * Joining the thread means the write has finished before the test starts polling for its effect.
   */
  private fun store(block: () -> Unit) = Thread(block).run { start(); join() }

  private fun row(main: MainActivity, pos: Int): RecyclerView.ViewHolder {
    // Scrolling first gives an off-screen row a holder.
    Host.list(main).scrollToPosition(pos)
    var holder: RecyclerView.ViewHolder? = null
    until { holder = Host.list(main).findViewHolderForAdapterPosition(pos); holder != null } // a refresh of Room's lands at any time
    return holder!!
  }

  private fun tap(main: MainActivity, pos: Int, id: Int) {
    row(main, pos).itemView.findViewById<View>(id).performClick()
    frames()
  }

  /** A user touches the spinner, then picks an entry of its drop-down. */
  private fun pick(main: MainActivity, position: Int) {
    val spinner = action(main, R.id.spinner) as Spinner
    // The touch makes the next selection count as the user's pick. The spinner test shows that a
    // setSelection without one changes nothing.
    spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    spinner.setSelection(position)
    frames()
  }

  @Test
  fun rowsShowTitleAndLengthAndTheLastRowOpensTheDeveloperPage() {
    val main = start()
    // Adds a 26th ringtone with file name moreapps and length 75, making 27 items with the final
    // row.
    store { dao.insert(arrayListOf(Ringtone("moreapps", "", 0, null, "sound1.mp3", -1L, true, false, false, 75))) }
    until { adapter(main).itemCount == 27 }
    val named = row(main, 25).itemView // a string resource is named after its file name; a rewarded row is a ringtone row
    assertEquals("More apps", named.findViewById<TextView>(R.id.ringtoneTitle).text)
    // 75 seconds is shown as minutes and seconds: 1:15.
    assertEquals("1:15", named.findViewById<TextView>(R.id.ringtoneTime).text)
    val moreApps = row(main, 26)
    // View type 8 marks the final row.
    assertEquals(8, moreApps.itemViewType)
    moreApps.itemView.performClick() // no store app: the web page
    assertEquals("https://play.google.com/store/apps/developer?id=Example-Dev", shadowOf(app).nextStartedActivity.dataString)
    val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Example-Dev"))
    // Once some app resolves the market URI, the click opens that instead of the web page.
    shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
    moreApps.itemView.performClick()
    assertEquals(market.data, shadowOf(app).nextStartedActivity.data)
  }

  @Test
  fun searchFiltersByWholeNameIgnoringCaseAndHidesTheToolbarWhileOpen() {
    val main = start()
    tap(main, 0, R.id.btn_play_stop)
    assertTrue(player(main).mediaPlayer!!.isPlaying)
    val search = action(main, R.id.actionSearch) as SearchView
    search.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
    // Opening search stops the preview that was playing.
    assertFalse(player(main).mediaPlayer!!.isPlaying)
    val bar = listOf(action(main, R.id.spinner), main.findViewById(R.id.toolbarTitle), main.findViewById<View>(R.id.menuButton))
    assertEquals(listOf(View.GONE, View.GONE, View.GONE), bar.map { it.visibility })
    val text = search.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
    // Queries are trimmed and compared with the whole name, ignoring case: " oWL " finds Owl, "ow"
    // finds nothing because a prefix is not enough, and an empty query restores the full list
    // captured before the loop.
    for ((query, expected) in listOf(" oWL " to listOf("Owl"), "ow" to listOf(), "" to names(main))) {
      text.setText(query)
      until { names(main) == expected }
    }
    search.findViewById<View>(androidx.appcompat.R.id.search_close_btn).performClick()
    assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), bar.map { it.visibility })
  }

  @Test
  fun aTouchedSpinnerPicksTheModeStopsThePreviewAndGoesToTheTopOnlyOnAChange() {
    val main = start()
    val spinner = action(main, R.id.spinner) as Spinner
    val images = spinner.adapter as ImageSpinnerAdapter
    // Entry 2 stays disabled, with its disabled icon, until some ringtone is marked downloaded;
    // marking row 3, Gull, enables it.
    assertFalse(images.isEnabled(2))
    assertEquals(R.drawable.ic_downloaded_menu_disabled, icon(images.getView(2, null, spinner)))
    store { dao.update(ringtone(main, 3).apply { isDownloaded = true }) }
    until { images.isEnabled(2) }
    assertEquals(R.drawable.ic_downloaded_menu, icon(images.getView(2, null, spinner)))

    row(main, 5).itemView.performClick() // the horizontal view, at Dove
    tap(main, 5, R.id.btn_play_stop)
    spinner.setSelection(1) // no touch: not the user's pick
    frames()
    // The untouched setSelection changed nothing: still 25 rows, and the preview still plays.
    assertEquals(25, names(main).size)
    assertTrue(player(main).mediaPlayer!!.isPlaying)
    pick(main, 0) // the mode it shows: the place is kept
    until { names(main).size == 25 }
    // Re-picking the current mode still stops the preview, while the selection stays on Dove.
    assertFalse(player(main).mediaPlayer!!.isPlaying)
    assertEquals("Dove", selected(main)?.fileName)
    pick(main, 2)
    until { names(main) == listOf("Gull") }
    // A real change of mode goes to the top, so the selection is the new first row, Gull.
    assertEquals("Gull", selected(main)?.fileName)
  }

  @Test
  fun theHeartTogglesTheFavouriteAndTheFavouritesModeListsExactlyThose() {
    val main = start()
    // Hearts rows 0 and 2, Mallard and Nightjar.
    for (pos in listOf(0, 2)) {
      tap(main, pos, R.id.btnFavorites)
      until { icon(row(main, pos).itemView.findViewById(R.id.btnFavorites)) == R.drawable.ic_favorite_filled }
    }
    assertEquals(25, names(main).size)
    pick(main, 1)
    until { names(main) == listOf("Mallard", "Nightjar") }
    // In favourites mode, removing the heart drops the row from the list at once.
    tap(main, 0, R.id.btnFavorites)
    until { names(main) == listOf("Nightjar") }
    assertEquals("Nightjar", row(main, 0).itemView.findViewById<TextView>(R.id.ringtoneTitle).text)
    pick(main, 0)
    until { names(main).size == 25 }
    // Back in the full list only Nightjar is still a favourite, and row 0 shows the empty heart.
    assertEquals(listOf(false, false, true), (0..2).map { ringtone(main, it).isFavorite })
    assertEquals(R.drawable.ic_favorite, icon(row(main, 0).itemView.findViewById(R.id.btnFavorites)))
  }

  @Test
  fun aHeartInTheFavouritesCarouselGoesBackToTheFirstFavourite() {
    val main = start()
    // Marks the first three ringtones as favourites directly in the database.
    store { dao.update(*(0..2).map { ringtone(main, it).apply { isFavorite = true } }.toTypedArray()) }
    row(main, 0).itemView.performClick() // the horizontal view
    pick(main, 1)
    until { names(main) == listOf("Mallard", "Hummingbird", "Nightjar") }
    Host.list(main).smoothScrollToPosition(1)
    until { selected(main)?.fileName == "Hummingbird" }
    // Removing the heart from the selected Hummingbird in the carousel moves the selection to the
    // first favourite, Mallard.
    tap(main, 1, R.id.btnFavorites)
    until { names(main) == listOf("Mallard", "Nightjar") }
    assertEquals("Mallard", selected(main)?.fileName)
  }

  @Test
  fun thePlayButtonPlaysTheRowAndATapOnItOrAnotherRowStopsIt() {
    val main = start()
    tap(main, 0, R.id.btn_play_stop)
    // The 8000 ms length minus about 2.8 s leaves 5 s, shown as 0:05, so the row counts down the
    // time left.
    Host.idle(Duration.ofMillis(2800))
    val playing = row(main, 0)
    // View type 3 is the playing row.
    assertEquals(3, playing.itemViewType)
    assertEquals(R.drawable.btn_ringtone_stop, icon(playing.itemView.findViewById(R.id.btn_play_stop)))
    assertEquals(8000, playing.itemView.findViewById<ProgressBar>(R.id.ringtoneProgress).max)
    assertEquals("0:05", playing.itemView.findViewById<TextView>(R.id.ringtoneTime).text)

    tap(main, 1, R.id.btn_play_stop)
    // Playing row 1 returns row 0 to type 0.
    assertEquals(listOf(0, 3), (0..1).map { row(main, it).itemViewType })
    // A second tap on the same button stops playback.
    tap(main, 1, R.id.btn_play_stop)
    assertEquals(0, row(main, 1).itemViewType)
    assertFalse(player(main).mediaPlayer!!.isPlaying)

    tap(main, 2, R.id.btn_play_stop)
    // Pausing the activity releases the player and resets the row; after resume a tap plays again.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
    assertNull(player(main).mediaPlayer)
    assertEquals(0, row(main, 2).itemViewType)
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
    tap(main, 2, R.id.btn_play_stop)
    assertTrue(player(main).mediaPlayer!!.isPlaying)
  }

  @Test
  fun aDownloadedRowPlaysItsStoredUri() {
    val main = start()
    val uri = "content://media/external/audio/media/7"
    val hummingbird = ringtone(main, 1)
    store { dao.update(hummingbird.apply { isDownloaded = true; locationFilesystem = uri }) }
    // Waits for Room to deliver a new object at position 1 carrying the update.
    until { adapter(main).getItemAt(1) !== hummingbird }
    tap(main, 1, R.id.btn_play_stop)
    // The player's data source is the stored URI.
    assertEquals(DataSource.toDataSource(uri), shadowOf(player(main).mediaPlayer).dataSource)
    assertEquals(3, row(main, 1).itemViewType)
  }

  @Test
  fun goingOfflineRefetchesTheListStopsPlaybackHidesTheLoadingCoverAndGoesToTheTop() {
    val main = start()
    row(main, 5).itemView.performClick() // the horizontal view, at Dove
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8000, -1) } // never ready
    tap(main, 5, R.id.btn_play_stop)
    // The tap leaves the loading cover visible while preparation never completes.
    assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loadingLayout).visibility)
    val before = main.getAllRingtonesData()
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    // Dropping the active network and broadcasting the change starts the refetch.
    main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    // The selection returns to the first ringtone, Mallard.
    until { selected(main)?.fileName == "Mallard" }
    // getAllRingtonesData now returns a different object, so the list was fetched again.
    assertNotSame(before, main.getAllRingtonesData())
    assertEquals(Resource.Status.COMPLETED, player(main).state.value?.status)
    assertEquals(View.GONE, main.findViewById<View>(R.id.loadingLayout).visibility)
    frames()
    // The carousel reaches position 0 after the next frames.
    assertEquals(0, (Host.list(main).layoutManager as ViewPagerLayoutManager).currentPosition)
  }

  @Test
  fun withAdsOnAListShorterThanTheFirstAdPositionGetsNoAdRow() {
    BaseApplication.setAdsEnabled(true)
    val adapter = adapter(start())
    // Filtering for owl leaves one ringtone plus the final row, so no ad position falls inside the
    // list and position 0 stays a ringtone row of type 0.
    adapter.filter.filter("owl")
    until { adapter.itemCount == 2 }
    assertEquals(0, adapter.getItemViewType(0))
  }
}
