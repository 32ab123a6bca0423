/*
 * Shows a catalogue of ringtones that switches between a vertical list and a horizontal snapping
 * carousel, plays previews, toggles favorites, and applies the selected sound as phone ringtone,
 * notification sound, alarm, contact ringtone, timer or widget, with native and interstitial ads
 * around it. Data flows from RingtoneViewModel LiveData through observeRingtones into
 * loadRingtoneList and the RingtoneAdapter, while selectRingtone stores the current item back in
 * the view model. A FAB tap goes through requestActionIfReady, which records pendingAction; a
 * download success, a permission grant or a return from the system write-settings screen later
 * resumes it through runPendingAction. State shared across these steps lives in pendingAction,
 * scrollToTopPending and pendingScrollPosition, plus application-wide fields on
 * BaseApplication.Companion such as isMenuShown, interstitialAd, nativeAds and loadCount.
 */
package com.meltalio.birdsoundsringtonesfree

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.leochuan.ScaleLayoutManager
import com.leochuan.ViewPagerLayoutManager
import com.meltalio.birdsoundsringtonesfree.adapter.ImageSpinnerAdapter
import com.meltalio.birdsoundsringtonesfree.adapter.RingtoneAdapter
import com.meltalio.birdsoundsringtonesfree.data.DownloaderViewModel
import com.meltalio.birdsoundsringtonesfree.data.PlayerViewModel
import com.meltalio.birdsoundsringtonesfree.data.Resource
import com.meltalio.birdsoundsringtonesfree.data.Ringtone
import com.meltalio.birdsoundsringtonesfree.data.RingtoneViewModel
import com.meltalio.birdsoundsringtonesfree.data.RingtonesDB
import com.meltalio.birdsoundsringtonesfree.utils.AdUtils
import com.meltalio.birdsoundsringtonesfree.utils.AppPrefs
import com.meltalio.birdsoundsringtonesfree.utils.AppUtils
import com.meltalio.birdsoundsringtonesfree.utils.MediaPlayerReceiver
import com.meltalio.birdsoundsringtonesfree.utils.TimerPickerDialog
import com.meltalio.birdsoundsringtonesfree.utils.WidgetGuideDialog

import java.util.Date

/**
 * Acts as the MenuFragment interaction listener and as the NetworkStateListener that
 * ConnectivityReceiver calls back through onNetworkChanged.
 */
class MainActivity : AppCompatActivity(), MenuFragment.FragmentInteractionListener, NetworkStateListener {
  private val logTag = "MainActivity"
  /**
   * One shared snap helper, attached to the RecyclerView only in horizontal mode and detached by
   * attaching null in vertical mode.
   */
  private val snapHelper: PagerSnapHelper = PagerSnapHelper()
  /**
   * Created in onCreate; it is added to the RecyclerView in vertical mode and removed in
   * horizontal mode, so the carousel has no dividers.
   */
  private lateinit var simpleDividerItemDecoration: DividerItemDecoration
  /**
   * Only one of the three list sources is observed at any time; when the user switches lists, the
   * old sources lose their observers and are set to null.
   */
  private var allRingtonesData: LiveData<List<Ringtone>>? = null
  private var downloadedRingtonesData: LiveData<List<Ringtone>>? = null
  private var favoriteRingtonesData: LiveData<List<Ringtone>>? = null
  /**
   * Horizontal carousel layout manager, built once in onCreate and reused on every switch to
   * horizontal mode.
   */
  private var layoutManager: ScaleLayoutManager? = null
  /**
   * Set when the shown list mode changes or the network state changes; loadRingtoneList consumes
   * it only while in horizontal mode, by jumping to item 0 and selecting it.
   */
  private var scrollToTopPending = false
  private lateinit var spinnerAdapter: ImageSpinnerAdapter
  private var searchView: SearchView? = null
  private var spinner: Spinner? = null
  /**
   * Becomes true once the rate dialog runs, so each activity instance prompts at most once even
   * after several successful actions.
   */
  private var ratePromptShown = false
  /**
   * Set just before the system write-settings screen is launched, so that onResume knows to
   * recheck the permission and resume the pending action.
   */
  private var writeSettingsRequested = false
  private lateinit var nativeAdView: NativeAdView
  private var connectivityReceiver: ConnectivityReceiver? = null
  /**
   * Set when an interstitial actually shows full screen; after that, onItemClick neither loads nor
   * shows another interstitial for this activity.
   */
  private var interstitialShown = false
  private var adLoader: AdLoader? = null
  private var ringtoneAdapter: RingtoneAdapter? = null
  private var playerViewModel: PlayerViewModel? = null
  private var downloadViewModel: DownloaderViewModel? = null
  private lateinit var ringtonesViewModel: RingtoneViewModel
  private var firebaseAnalytics: FirebaseAnalytics? = null
  /**
   * -1 means no favorite toggle is waiting. Otherwise it holds the adapter position of the item
   * whose favorite flag was just flipped, is passed once as favPos to the next list update, and is
   * then reset.
   */
  private var pendingScrollPosition = -1
  /**
   * The FAB action waiting on an asynchronous step (download, permission dialog or settings
   * screen). Each handler resets it to NONE when it finishes or when the user declines.
   */
  private var pendingAction: PendingAction = PendingAction.NONE
  /**
   * Registered only in horizontal mode. When a fling or drag settles, it selects the item that the
   * pager layout manager reports as current; if the layout manager is not a
   * ViewPagerLayoutManager, the position is null and the selection is cleared.
   */
  private var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      super.onScrollStateChanged(recyclerView, newState)
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        val layoutManager: ViewPagerLayoutManager? = recyclerView.layoutManager as? ViewPagerLayoutManager
        selectRingtone(layoutManager?.getCurrentPosition())
      }
    }
  }

  /**
   * NONE means nothing is waiting; runPendingAction maps each other value to its handler, and
   * values without a branch do nothing.
   */
  private enum class PendingAction {
    RINGTONE, CONTACT_RINGTONE, SMS, ALARM, TIMER, WIDGET, FAVORITE, NONE
  }

  /**
   * Order matters: view models and the first observers are created before the views are set up,
   * and the native ad view is inflated before any layout switch can call showNativeAd with it.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    // Only on a fresh start and not on recreation from saved state, an interstitial already held
    // by the application is shown and then cleared so it is shown once.
    if (savedInstanceState == null) {
      val appState = BaseApplication.Companion
      appState.interstitialAd?.show(this)
      appState.interstitialAd = null
    }

    logScreenView()
    layoutManager = ScaleLayoutManager(this, LinearLayoutManager.HORIZONTAL)
    ringtonesViewModel = ViewModelProvider(this).get(RingtoneViewModel::class.java)
    downloadViewModel = ViewModelProvider(this).get(DownloaderViewModel::class.java)
    playerViewModel = ViewModelProvider(this).get(PlayerViewModel::class.java)

    // The initial list is ALL, which matches spinner position 0.
    allRingtonesData = ringtonesViewModel.getAllRingtones()
    observeRingtones(
            data = allRingtonesData,
            listMode = RingtoneAdapter.ListMode.ALL)

    // Two parallel icon arrays, enabled and disabled, in the order all, favorites, downloaded;
    // these indexes are the positions that SpinnerListener switches on.
    spinnerAdapter = ImageSpinnerAdapter(
            this,
            R.layout.spinner_image_item,
            arrayOf(R.drawable.ic_all_ringtones_menu,
                    R.drawable.ic_fav_menu,
                    R.drawable.ic_downloaded_menu),
            arrayOf(R.drawable.ic_all_ringtones_menu_disabled,
                    R.drawable.ic_fav_menu_disabled,
                    R.drawable.ic_downloaded_menu_disabled)
    )
    // The third spinner entry, downloaded, is enabled only while the downloaded count is above zero.
    ringtonesViewModel.getDownloadedCount()?.observe(this, Observer<Int?> {
      spinnerAdapter.setThirdItemEnabled(it!! > 0)
    }
    )
    // Drives the full-screen loading overlay from download status. SUCCESS continues the waiting
    // FAB action, which is how a tap on a ringtone that was not yet downloaded completes once its
    // copy is ready.
    downloadViewModel?.getResults()?.observe(this, Observer<Resource<Ringtone>?> { resource ->
      resource?.let {
        it.status?.let {
          when (it) {
            Resource.Status.SUCCESS -> {
              findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
              runPendingAction()
            }
            Resource.Status.ERROR   -> {
              findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
              AppUtils.AppHelpers.showToast(this, getString(R.string.error_msg))
              Log.e(logTag, "ERROR!!!!!!: " + resource.message)
              FirebaseCrashlytics.getInstance().recordException(Exception(resource.message))
            }
            Resource.Status.LOADING -> {
              findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.VISIBLE)
            }
            else                    -> {
              findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
            }
          }
        } ?: run {
          findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
        }
      }
    })
    // Player state: for PLAYING, the data field carries the adapter position of the playing item
    // so the adapter can mark it; every other final state clears the mark with -1.
    playerViewModel?.getState()?.observe(this, Observer<Resource<Int?>?> { resource ->
      resource?.let {
        it.status?.let {
          when (it) {
            Resource.Status.PLAYING -> {
              findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
              // A PLAYING state without a position clears the mark rather than keeping a stale
              // one.
              ringtoneAdapter?.setCurrentlyPlayingPosition(resource.data ?: -1)
            }
            Resource.Status.ERROR   -> {
              findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
              ringtoneAdapter?.setCurrentlyPlayingPosition(-1)
            }
            Resource.Status.LOADING -> {
              findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.VISIBLE)
            }
            else                    -> {
              findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
              ringtoneAdapter?.setCurrentlyPlayingPosition(-1)
            }
          }
        }
      }
    })
    // setup views
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    // The title comes from the custom toolbarTitle view; its selected state is what lets a
    // TextView run a marquee when its layout enables that ellipsize mode.
    supportActionBar?.setDisplayShowTitleEnabled(false)
    findViewById<TextView>(R.id.toolbarTitle).apply { isSelected = true }
    // Toggles based on the application-wide isMenuShown flag, the same flag that onBackPressed and
    // setupFabMenu read.
    findViewById<ImageView>(R.id.menuButton).setOnClickListener {
      if (!BaseApplication.Companion.isMenuShown) {
        showMenuFragment()
      } else {
        removeMenuFragment()
      }
    }
    simpleDividerItemDecoration = DividerItemDecoration(this)
    setupFabMenu()
    // load ad
    showNativeAd(inflateNativeAdView())

    // The receiver calls back into onNetworkChanged; it is registered here and unregistered in
    // onDestroy.
    val receiver = ConnectivityReceiver()
    receiver.setListener(this)
    connectivityReceiver = receiver
    registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
  }

  // <editor-fold desc="Menu">
  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    // The search view and spinner are action views inside this menu, so they stay null until the
    // menu is created, which is why every use of them is null-safe.
    menuInflater.inflate(R.menu.menu, menu)

    val searchViewMenuItem = menu?.findItem(R.id.actionSearch)
    searchView = searchViewMenuItem?.actionView as? SearchView
    val spinnerMenuItem = menu?.findItem(R.id.spinner)
    spinner = spinnerMenuItem?.actionView as? Spinner
    spinner?.background = ResourcesCompat.getDrawable(resources, R.drawable.button_idle, null)

    // When the search opens in the carousel, it jumps to the first item and selects it, stops any
    // playing preview, and hides the spinner, title and menu button to make room.
    searchView?.setOnSearchClickListener {
      when (ringtoneAdapter?.getLayoutMode()) {
        RingtoneAdapter.LayoutMode.HORIZONTAL -> {
          findViewById<RecyclerView>(R.id.ringtonesListView).scrollToPosition(0)
          selectRingtone(0)
        }
        else -> {
          // skip
        }
      }
      if (playerViewModel?.getMediaPlayer()?.isPlaying() == true) {
        playerViewModel?.resetPlayer()
      }
      spinner?.setVisibility(View.GONE)
      findViewById<TextView>(R.id.toolbarTitle)?.setVisibility(View.GONE)
      findViewById<ImageView>(R.id.menuButton)?.setVisibility(View.GONE)
    }

    // Returning false lets SearchView run its own default collapse after the hidden toolbar views
    // are restored.
    searchView?.setOnCloseListener(object : SearchView.OnCloseListener {
      override fun onClose(): Boolean {
        spinner?.setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.toolbarTitle)?.setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.menuButton)?.setVisibility(View.VISIBLE)
        return false
      }
    })
    // Filtering runs on each text change instead of on submit. The trimmed text goes to the
    // adapter filter, which reports back through onFilterResultsUpdated.
    searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(s: String?): Boolean {
        return false
      }

      override fun onQueryTextChange(inputText: String?): Boolean {
        val filter = inputText?.trim()
        ringtoneAdapter?.getFilter()?.filter(filter)
        return true
      }
    })

    // One object serves as both selection and touch listener, so only a selection that follows a
    // touch acts.
    spinner?.setAdapter(spinnerAdapter)
    val spinnerListener = SpinnerListener()
    spinner?.onItemSelectedListener = spinnerListener
    spinner?.setOnTouchListener(spinnerListener)

    return true
  }

  /**
   * The search item is consumed here because the SearchView expands itself.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.getItemId()) {
      R.id.actionSearch -> true
      else              -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * A Spinner also calls onItemSelected when its adapter is set or its selection changes in code.
   * The userSelected flag, set only by a touch, makes those calls do nothing; for example,
   * setAdapter reports position 0 while the flag is false and is ignored.
   */
  private inner class SpinnerListener : AdapterView.OnItemSelectedListener, View.OnTouchListener {
    private var userSelected: Boolean = false

    override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
      // Every list source is detached and nulled so only the newly chosen one feeds the adapter;
      // the player is reset because adapter positions are about to change meaning.
      if (userSelected) {
        allRingtonesData?.removeObservers(this@MainActivity)
        favoriteRingtonesData?.removeObservers(this@MainActivity)
        downloadedRingtonesData?.removeObservers(this@MainActivity)
        setAllRingtonesData(null)
        setFavoriteRingtonesData(null)
        setDownloadedRingtonesData(null)
        playerViewModel?.resetPlayer()
        when (position) {
          // scrollToTopPending is raised only when the mode really changes, so re-choosing the
          // current list keeps the carousel position.
          2                                    -> {
            if (ringtoneAdapter?.getListMode() != RingtoneAdapter.ListMode.DOWN) {
              scrollToTopPending = true
            }
            downloadedRingtonesData = ringtonesViewModel.getDownloadedRingtones()
            val listMode = RingtoneAdapter.ListMode.DOWN
            observeRingtones(downloadedRingtonesData, listMode)
          }
          1                                    -> {
            if (ringtoneAdapter?.getListMode() != RingtoneAdapter.ListMode.FAV) {
              scrollToTopPending = true
            }
            favoriteRingtonesData = ringtonesViewModel.getFavoriteRingtones()
            val listMode = RingtoneAdapter.ListMode.FAV
            observeRingtones(favoriteRingtonesData, listMode)
          }
          0                                    -> {
            if (ringtoneAdapter?.getListMode() != RingtoneAdapter.ListMode.ALL) {
              scrollToTopPending = true
            }
            allRingtonesData = ringtonesViewModel.getAllRingtones()
            val listMode = RingtoneAdapter.ListMode.ALL
            observeRingtones(allRingtonesData, listMode)
          }
        }
        // Reset
        userSelected = false
      }
    }

    /**
     * Returning false leaves the touch to the Spinner so its dropdown still opens.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
      userSelected = true
      return false
    }

    override fun onNothingSelected(adapter: AdapterView<*>?) {
    }
  }
  // </editor-fold>

  // <editor-fold desc="Link">
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Request code 103 is the contact picker started by launchContactPicker.
    super.onActivityResult(requestCode, resultCode, data)
    // Result of the contact picker
    if (requestCode == 103) {
      if (resultCode == Activity.RESULT_OK) {
        try {
          // Each check requests its own contacts permission under code 102 when it is missing and
          // returns false; in that case no contact is changed on this pass.
          if (hasWriteContactsPermission() && hasReadContactsPermission()) {
            val contactData = data?.getData()
            contactData?.let {
              // The cursor only confirms that the picked URI resolves to a row; none of its
              // columns are read.
              val cursor = contentResolver.query(it, null, null, null, null)
              if (cursor != null && cursor.moveToFirst()) {
                // The selected ringtone's filesystem location, parsed as a URI, is written as
                // CUSTOM_RINGTONE on the picked contact's URI; an update count of zero is reported
                // as an error.
                val locationFilesystem = ringtonesViewModel.getSelectedRingtone()?.getLocationFilesystem()
                locationFilesystem?.let {
                  val newRingtoneUri = Uri.parse(it)
                  newRingtoneUri?.let {
                    val values = ContentValues()
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, it.toString())
                    val updateCount = contentResolver.update(contactData, values, null, null)
                    Log.d(logTag, "$updateCount contacts were updated")
                    if (updateCount > 0) {
                      AppUtils.AppHelpers.showToast(this, getString(R.string.complete))
                      // The rate prompt appears only if this activity has not shown it yet and the
                      // user has not already rated.
                      if (!ratePromptShown && !AppPrefs.accessor.isUserRated(this)) {
                        showRateDialog()
                      }
                    } else {
                      FirebaseCrashlytics.getInstance().recordException(Exception("Updated count <= 0"))
                      AppUtils.AppHelpers.showToast(this, getString(R.string.error_msg))
                    }
                  }
                }
              }
              cursor?.close()
            }
          }
        } catch (e: Exception) {
          FirebaseCrashlytics.getInstance().recordException(e)
          e.printStackTrace()
        }
      }
      // Reset on every picker result, including cancel, because the contact flow ends here.
      pendingAction = PendingAction.NONE
    }
  }

  /**
   * Back closes the menu first, then returns the carousel to the vertical list, and only from the
   * plain list leaves the activity and resets application state.
   */
  override fun onBackPressed() {
    val appState = BaseApplication.Companion
    if (appState.isMenuShown) {
      removeMenuFragment()
    } else if (ringtoneAdapter?.getLayoutMode() == RingtoneAdapter.LayoutMode.HORIZONTAL) {
      applyLayoutMode(RingtoneAdapter.LayoutMode.VERTICAL, 0)
    } else {
      super.onBackPressed()
      finish()
      appState.reset()
    }
  }

  override fun onDestroy() {
    // The adapter is released and the connectivity receiver unregistered before the superclass
    // tears the activity down.
    ringtoneAdapter?.release()
    unregisterReceiver(connectivityReceiver)
    super.onDestroy()
  }

  /**
   * The codes match the requesters: 100 from hasStoragePermission, 101 from
   * hasWriteSettingsPermission before API 23, and 102 from the contacts checks. A grant resumes
   * the flow, and a denial drops the waiting action.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    when (requestCode) {
      // Storage permission
      100 -> {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // After storage is granted the download starts; its SUCCESS status in the onCreate
          // observer then runs the waiting action.
          downloadSelectedRingtone()
        } else {
          AppUtils.AppHelpers.showToast(this, getString(R.string.permission_storage_rationale))
          pendingAction = PendingAction.NONE
        }
      }

      // Write settings permission
      101 -> {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          runPendingAction()
        } else {
          AppUtils.AppHelpers.showToast(this, getString(R.string.permission_system_write))
          pendingAction = PendingAction.NONE
        }
      }

      // Contacts permissions
      102 -> {
        // All results must be granted because hasContactPermissions can ask for up to three
        // permissions in one request.
        if (grantResults.isNotEmpty() && grantResults.all {
                  it == PackageManager.PERMISSION_GRANTED
                }) {
          runPendingAction()
        } else {
          AppUtils.AppHelpers.showToast(
                  this,
                  getString(R.string.permission_storage_denied)
          )
          pendingAction = PendingAction.NONE
        }
      }
    }
  }

  /**
   * The player is released while paused and rebuilt in onResume.
   */
  override fun onPause() {
    super.onPause()
    playerViewModel?.releasePlayer()
  }

  override fun onResume() {
    super.onResume()
    playerViewModel?.recreatePlayer()
    // If the FAB menu is closed, its icon is reset so it does not keep the icon of an open menu.
    if (!findViewById<FloatingActionMenu>(R.id.fabMenu).isOpened()) {
      findViewById<FloatingActionMenu>(R.id.fabMenu).getMenuIconView().setImageResource(R.drawable.ic_more_fab)
    }
    // This runs when the user comes back from the system write-settings screen. From API 23 on, if
    // writing is now allowed, the waiting action runs; the flag is cleared either way so later
    // resumes do not repeat the check.
    if (writeSettingsRequested) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
        runPendingAction()
      }
      writeSettingsRequested = false
    }
  }

  fun getAllRingtonesData(): LiveData<List<Ringtone>>? {
    return allRingtonesData
  }

  /**
   * SpinnerListener uses this setter, and the two below, to drop a list source after removing its
   * observers.
   */
  fun setAllRingtonesData(allRingtonesData: LiveData<List<Ringtone>>?) {
    this.allRingtonesData = allRingtonesData
  }

  fun getDownloadedRingtonesData(): LiveData<List<Ringtone>>? {
    return downloadedRingtonesData
  }

  fun setDownloadedRingtonesData(downloadedRingtonesData: LiveData<List<Ringtone>>?) {
    this.downloadedRingtonesData = downloadedRingtonesData
  }

  fun getFavoriteRingtonesData(): LiveData<List<Ringtone>>? {
    return favoriteRingtonesData
  }

  fun setFavoriteRingtonesData(favoriteRingtonesData: LiveData<List<Ringtone>>?) {
    this.favoriteRingtonesData = favoriteRingtonesData
  }

  companion object {
    fun createIntent(context: Context): Intent {
      return Intent(context, MainActivity::class.java)
    }
  }

  /**
   * Acts only once the adapter exists, meaning a list has loaded. It re-subscribes the current
   * list mode to a fresh LiveData from the view model and requests a scroll to the top; when
   * disconnected, it also hides the loading overlay.
   */
  override fun onNetworkChanged(isConnected: Boolean) {
    ringtoneAdapter?.let {
      allRingtonesData?.removeObservers(this@MainActivity)
      favoriteRingtonesData?.removeObservers(this@MainActivity)
      downloadedRingtonesData?.removeObservers(this@MainActivity)
      allRingtonesData = null
      favoriteRingtonesData = null
      downloadedRingtonesData = null
      // Player clear
      playerViewModel?.resetPlayer()
      // Scroll to top
      scrollToTopPending = true
      when (ringtoneAdapter?.getListMode()) {
        RingtoneAdapter.ListMode.ALL  -> {
          allRingtonesData = ringtonesViewModel.getAllRingtones()
          val listMode = RingtoneAdapter.ListMode.ALL
          observeRingtones(allRingtonesData, listMode)
        }
        RingtoneAdapter.ListMode.FAV  -> {
          favoriteRingtonesData = ringtonesViewModel.getFavoriteRingtones()
          val listMode = RingtoneAdapter.ListMode.FAV
          observeRingtones(favoriteRingtonesData, listMode)
        }
        RingtoneAdapter.ListMode.DOWN -> {
          downloadedRingtonesData = ringtonesViewModel.getDownloadedRingtones()
          val listMode = RingtoneAdapter.ListMode.DOWN
          observeRingtones(downloadedRingtonesData, listMode)
        }
        else                          -> {
        }
      }
    }
    if (!isConnected) {
      findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
    }
  }

  /**
   * Adds MenuFragment over the content with a back-stack entry and slide animations, hides search
   * and spinner, and sets the shared isMenuShown flag.
   */
  private fun showMenuFragment() {
    val menuFragments: MenuFragment.Companion = MenuFragment.Companion
    val frgMenu = menuFragments.newInstance(null, null)
    supportFragmentManager.beginTransaction().run {
      setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
      addToBackStack(null)
      add(R.id.menuContainer, frgMenu)
      commit()
    }
    findViewById<ImageView>(R.id.menuButton).setImageResource(R.drawable.ic_close)
    searchView?.setVisibility(View.GONE)
    spinner?.setVisibility(View.GONE)
    BaseApplication.Companion.isMenuShown = true
  }

  /**
   * The fragment removal and the icon reset happen only if the fragment is found, but search,
   * spinner and the flag are restored in any case.
   */
  private fun removeMenuFragment() {
    val fragment = supportFragmentManager.findFragmentById(R.id.menuContainer) as? MenuFragment
    fragment?.let {
      supportFragmentManager.beginTransaction().run {
        setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
        remove(fragment)
        commit()
      }
      findViewById<ImageView>(R.id.menuButton).setImageResource(R.drawable.ic_menu)
    }
    searchView?.setVisibility(View.VISIBLE)
    spinner?.setVisibility(View.VISIBLE)
    BaseApplication.Companion.isMenuShown = false
  }

  // </editor-fold>

  // <editor-fold desc="Dialogs">
  private fun showTimerDialog() {
    // The dialog returns a duration in seconds; values below 0 or a missing ringtone location
    // schedule nothing. Otherwise a broadcast to MediaPlayerReceiver with action actionPlayTimer
    // and the ringtone location is set to fire at now plus the duration.
    val timerPickerDialog = TimerPickerDialog()
    timerPickerDialog.setListener(object : TimerPickerDialog.OnTimerSetListener {
      override fun onTimerSet(durationInSeconds: Int) {
        val locationFilesystem = ringtonesViewModel.getSelectedRingtone()?.getLocationFilesystem()
        if (durationInSeconds > -1 && locationFilesystem != null) {
          Log.d(logTag, "Start timer in $durationInSeconds sec")
          val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
          val timerRingIntent = Intent(this@MainActivity, MediaPlayerReceiver::class.java)
          timerRingIntent.action = "actionPlayTimer"
          timerRingIntent.putExtra("extraRingtoneUri", locationFilesystem)
          // The duration is multiplied as Int and then added to the Long clock; for example, 90
          // seconds gives 90000 ms after the current time.
          val triggerTimestamp: Long = System.currentTimeMillis() + durationInSeconds * 1000
          // A fixed request code with FLAG_UPDATE_CURRENT produces an equal PendingIntent each
          // time, so AlarmManager replaces an earlier timer instead of adding a second one.
          val alarmPendingIntent: PendingIntent = PendingIntent.getBroadcast(this@MainActivity, 200,
                  timerRingIntent, PendingIntent.FLAG_UPDATE_CURRENT)
          // Before KitKat, set is exact; from KitKat on, set may be deferred, so setExact is used.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimestamp, alarmPendingIntent)
          } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimestamp, alarmPendingIntent)
          }
          Log.d(logTag, "Setup exact alarm on " + Date(triggerTimestamp))
          AppUtils.AppHelpers.showToast(this@MainActivity, getString(R.string.complete))
          if (!ratePromptShown && !AppPrefs.accessor.isUserRated(this@MainActivity)) {
            showRateDialog()
          }
        }
      }
    })
    timerPickerDialog.show(supportFragmentManager, "TimerPickerDialog")
    // The pending action is cleared as soon as the dialog is shown, before the user picks a time.
    pendingAction = PendingAction.NONE
  }

  /**
   * The widget guide dialog opens only when the selected ringtone has a filesystem location.
   */
  private fun showWidgetDialog() {
    val locationFilesystem = ringtonesViewModel.getSelectedRingtone()?.getLocationFilesystem()
    locationFilesystem?.let {
      val newRingtoneUri = Uri.parse(it)
      newRingtoneUri?.let {
        val widgetManDialog: WidgetGuideDialog = WidgetGuideDialog()
        widgetManDialog.setDismissListener(MainDismissListener())
        widgetManDialog.show(supportFragmentManager, "WidgetManualDialog")
      }
    }
    pendingAction = PendingAction.NONE
  }

  /**
   * Posted 2 seconds later on this thread's looper and skipped if the activity is finishing. Both
   * Yes and No mark the user as rated, so the prompt never returns; Not now only dismisses it.
   */
  private fun showRateDialog() {
    Handler().postDelayed({
      if (!isFinishing) {
        ratePromptShown = true
        val dialog = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialAlertDialog)
                .setView(R.layout.dialog_rate).show()
        dialog.findViewById<TextView>(R.id.dialogText)?.setText(R.string.rate_title)
        dialog.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener(DialogDismissClickListener(dialog))
        dialog.findViewById<LinearLayout>(R.id.btnYes)?.setOnClickListener {
          AppPrefs.accessor.setUserRated(true, this)
          AppUtils.AppHelpers.openStorePage(this)
          dialog.dismiss()
        }
        dialog.findViewById<LinearLayout>(R.id.btnNo)?.setOnClickListener {
          AppPrefs.accessor.setUserRated(true, this)
          dialog.dismiss()
        }
      }
    }, 2000)
  }
  // </editor-fold>

  // <editor-fold desc="App logic">
  private fun setRingtone() {
    // If writing settings is not allowed yet, the check has already opened the settings screen or
    // requested permission. The pending action stays set so that onResume or the 101 result can
    // call this again.
    if (!hasWriteSettingsPermission()) {
      return
    }
    val locationFilesystem = ringtonesViewModel.getSelectedRingtone()?.getLocationFilesystem()
    locationFilesystem?.let {
      val newRingtoneUri = Uri.parse(it)
      newRingtoneUri?.let {
        try {
          // Replaces the system default phone ringtone with the selected file's URI.
          RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newRingtoneUri)
          AppUtils.AppHelpers.showToast(this, getString(R.string.complete))
          if (!ratePromptShown && !AppPrefs.accessor.isUserRated(this)) {
            showRateDialog()
          }
        } catch (e: Exception) {
          FirebaseCrashlytics.getInstance().recordException(e)
          AppUtils.AppHelpers.showToast(this, getString(R.string.error_msg))
        }
      }
    }
    pendingAction = PendingAction.NONE
  }

  /**
   * Same flow as setRingtone but for TYPE_ALARM, with an outer catch for IllegalArgumentException
   * around the whole body.
   */
  private fun setAlarmRingtone() {
    try {
      if (!hasWriteSettingsPermission()) {
        return
      }
      val locationFilesystem = ringtonesViewModel.getSelectedRingtone()?.getLocationFilesystem()
      locationFilesystem?.let {
        val newRingtoneUri = Uri.parse(it)
        newRingtoneUri?.let {
          try {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, newRingtoneUri)
            AppUtils.AppHelpers.showToast(this, getString(R.string.sound_added_to_alarm_list))
            if (!ratePromptShown && !AppPrefs.accessor.isUserRated(this)) {
              showRateDialog()
            }
          } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AppUtils.AppHelpers.showToast(this, getString(R.string.error_msg))
          }
        }
      }
      pendingAction = PendingAction.NONE
    } catch (e: java.lang.IllegalArgumentException) {
      FirebaseCrashlytics.getInstance().recordException(e)
      e.printStackTrace()
    }
  }

  /**
   * The SMS action maps to the system default notification sound.
   */
  private fun setNotificationRingtone() {
    if (!hasWriteSettingsPermission()) {
      return
    }
    val locationFilesystem = ringtonesViewModel.getSelectedRingtone()?.getLocationFilesystem()
    locationFilesystem?.let {
      val newRingtoneUri = Uri.parse(it)
      newRingtoneUri?.let {
        try {
          RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newRingtoneUri)
          AppUtils.AppHelpers.showToast(this, getString(R.string.complete))
          if (!ratePromptShown && !AppPrefs.accessor.isUserRated(this)) {
            showRateDialog()
          }
        } catch (e: Exception) {
          FirebaseCrashlytics.getInstance().recordException(e)
          AppUtils.AppHelpers.showToast(this, getString(R.string.error_msg))
        }
      }
    }
    pendingAction = PendingAction.NONE
  }

  /**
   * When permissions are missing, hasContactPermissions has already requested them under code 102,
   * and a full grant comes back through runPendingAction to this method.
   */
  private fun pickContactIfPermitted() {
    if (hasContactPermissions()) {
      launchContactPicker()
    }
  }
  // </editor-fold>

  // <editor-fold desc="App logic helpers">
  private fun runPendingAction() {
    // Dispatches the recorded action to its handler; each handler resets pendingAction once it is
    // done.
    when (pendingAction) {
      PendingAction.RINGTONE         -> {
        setRingtone()
      }
      PendingAction.ALARM            -> {
        setAlarmRingtone()
      }
      PendingAction.SMS              -> {
        setNotificationRingtone()
      }
      PendingAction.CONTACT_RINGTONE -> {
        pickContactIfPermitted()
      }
      PendingAction.WIDGET           -> {
        showWidgetDialog()
      }
      PendingAction.TIMER            -> {
        showTimerDialog()
      }
      else                           -> {
      }
    }
  }

  /**
   * The result returns to onActivityResult with code 103. If no app can pick a contact, the action
   * is dropped and the exception message is shown.
   */
  private fun launchContactPicker() {
    val pickContactIntent = Intent(Intent.ACTION_PICK)
    pickContactIntent.type = ContactsContract.Contacts.CONTENT_TYPE
    try {
      startActivityForResult(pickContactIntent, 103)
    } catch (e: ActivityNotFoundException) {
      pendingAction = PendingAction.NONE
      FirebaseCrashlytics.getInstance().recordException(e)
      Toast.makeText(this, e.message.toString(), Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Returns true only when a ringtone is selected and already downloaded, so the caller can act at
   * once. With a selection, the action is recorded in any case; a free, undownloaded ringtone
   * starts a download that finishes the action on SUCCESS, while a rewarded, undownloaded one only
   * records it. With no selection, it returns false and leaves pendingAction as it was.
   */
  private fun requestActionIfReady(action: PendingAction): Boolean {
    ringtonesViewModel.getSelectedRingtone()?.let {
      pendingAction = action
      if (ringtonesViewModel.getSelectedRingtone()?.isDownloaded() == true) {
        // If we have a selected ringtone,
        // and it it has been downloaded
        return true
      } else if (ringtonesViewModel.getSelectedRingtone()?.isRewarded() == false) {
        // If we have a selected ringtone,
        // and it has not been downloaded
        // but it's a free one
        // we download it
        downloadSelectedRingtone()
      }
    }
    return false
  }

  /**
   * Storage permission is checked only up to API 28. The download result arrives through the
   * getResults observer set up in onCreate.
   */
  private fun downloadSelectedRingtone() {
    if (!hasStoragePermission()) {
      return
    }
    val selectedRingtone: Ringtone? = ringtonesViewModel.getSelectedRingtone()
    selectedRingtone?.let {
      downloadViewModel?.copyFromAssets(selectedRingtone)
    }
  }
  // </editor-fold>

  // <editor-fold desc="List">
  private fun selectRingtone(position: Int?) {
    // A null position clears the selection and hides the FAB. Otherwise the adapter item is
    // stored, and the FAB is shown only for a non-rewarded Ringtone in horizontal mode; it is
    // hidden for rewarded items, for the vertical list, and for positions that do not hold a
    // Ringtone.
    position?.let {
      ringtonesViewModel.setSelectedRingtone(ringtoneAdapter?.getItemAt(it) as? Ringtone)
      if (ringtonesViewModel.getSelectedRingtone() is Ringtone) {
        if (ringtonesViewModel.getSelectedRingtone()?.isRewarded() == true) {
          findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
        } else {
          when (ringtoneAdapter?.getLayoutMode()) {
            RingtoneAdapter.LayoutMode.HORIZONTAL -> {
              findViewById<FloatingActionMenu>(R.id.fabMenu).showMenuButton(true)
            }
            else -> {
              findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
            }
          }
        }

      } else {
        findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
      }
      Log.d(logTag, "Selected ringtone ${ringtonesViewModel.getSelectedRingtone()?.getFileName()}")
    } ?: run {
      ringtonesViewModel.setSelectedRingtone(null)
      findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
      Log.d(logTag, "Selected ringtone is NULL")
    }
  }

  /**
   * Callbacks from RingtoneAdapter rows.
   */
  private var clickListener: RingtoneAdapter.Listener = object : RingtoneAdapter.Listener {
    override fun onPlayClick(position: Int) {
      (ringtoneAdapter?.getItemAt(position) as? Ringtone)?.let {
        // A downloaded ringtone plays through its parsed URI, while any other ringtone with a
        // non-empty location plays by path. The position is passed so the PLAYING state can report
        // it back to the adapter.
        if (it.isDownloaded()) {
          it.getLocationFilesystem()?.let {
            playerViewModel?.playUri(Uri.parse(it), position)
          }
        } else if (it.getLocationFilesystem() != null && it.getLocationFilesystem() != "") {
          it.getLocationFilesystem()?.let {
            playerViewModel?.playFile(it, position)
          }
        }
      }
    }

    override fun onFavoriteClick(position: Int) {
      // The position is kept for the next loadRingtoneList call, the flag is flipped on the
      // in-memory item, and the database write runs on a new background thread through
      // RingtoneListNotifier.
      pendingScrollPosition = position
      val ringtonesDB: RingtonesDB.Companion = RingtonesDB.Companion
      ringtonesDB.getDatabase(this@MainActivity)?.ringtoneDao().let {
        val ringtone = ringtoneAdapter?.getItemAt(position) as Ringtone
        ringtone.setFavorite(!ringtone.isFavorite())
        Thread(RingtoneListNotifier(it, ringtone)).start()
      }
    }

    // After filtering, the carousel jumps to and selects the first match; when nothing matches in
    // either mode, the selection is cleared.
    override fun onFilterResultsUpdated() {
      if (ringtoneAdapter?.getLayoutMode() == RingtoneAdapter.LayoutMode.HORIZONTAL
          && ringtoneAdapter?.getAllRingtoneCount()!! > 0) {
        findViewById<RecyclerView>(R.id.ringtonesListView).scrollToPosition(0)
        selectRingtone(0)
      } else {
        if (ringtoneAdapter?.getAllRingtoneCount()!! <= 0) {
          selectRingtone(null)
        }
      }
    }

    override fun onMoreAppsClick() {
      AppUtils.AppHelpers.openDeveloperPage(this@MainActivity)
    }

    // Each tap first tries to preload an interstitial unless one was already shown. Taps on
    // rewarded items change nothing else.
    override fun onItemClick(itemPosition: Int) {
      Log.d(logTag, "onItemClick $itemPosition")
      if (!interstitialShown) {
        loadInterstitialAd()
      }
      (ringtoneAdapter?.getItemAt(itemPosition) as? Ringtone)?.let {
        if (!it.isRewarded()) {
          // Save selected ringtone
          ringtonesViewModel.setSelectedRingtone(it)
          ringtonesViewModel.setSelectedPosition(itemPosition)
          // Ad Flow update
          BaseApplication.Companion.apply {
            // loadCount is application-wide. In vertical mode, a tap that leaves it below 2 opens
            // the carousel directly; for example, going from 0 to 1 opens it, and going from 1 to
            // 2 shows a loaded interstitial instead, whose dismiss or failure callback then opens
            // the carousel at the saved position.
            loadCount += 1
            if (ringtoneAdapter?.getLayoutMode() == RingtoneAdapter.LayoutMode.VERTICAL) {
              if (loadCount < 2
                  || this@MainActivity.interstitialShown
                  || interstitialAd == null) {
                applyLayoutMode(RingtoneAdapter.LayoutMode.HORIZONTAL,
                        itemPosition)
              } else {
                // Show ad
                interstitialAd?.show(this@MainActivity)
              }
            }
          }
        }
      }
    }
  }

  /**
   * In both modes, the adapter and layout manager are detached before the new manager is attached
   * and the adapter is set again, so no views laid out by the old manager are reused.
   */
  private fun applyLayoutMode(newMode: RingtoneAdapter.LayoutMode, trackPosition: Int) {
    when (newMode) {
      // The carousel swaps the divider for the scroll listener and snap helper, jumps to
      // trackPosition and selects it so the FAB reflects that item.
      RingtoneAdapter.LayoutMode.HORIZONTAL -> {
        playerViewModel?.resetPlayer()
        findViewById<FloatingActionMenu>(R.id.fabMenu).showMenuButton(true)
        ringtoneAdapter?.setLayoutMode(RingtoneAdapter.LayoutMode.HORIZONTAL)
        findViewById<RecyclerView>(R.id.ringtonesListView).apply {
          adapter = null
          setLayoutManager(null)
          removeItemDecoration(simpleDividerItemDecoration)
          setLayoutManager(this@MainActivity.layoutManager)
          addOnScrollListener(scrollListener)
          snapHelper.attachToRecyclerView(this)
          adapter = ringtoneAdapter
          scrollToPosition(trackPosition)
        }
        selectRingtone(trackPosition)
        showNativeAd(nativeAdView)
      }
      // The scroll listener is removed first so carousel-based selection stops; trackPosition is
      // not used here, and a new LinearLayoutManager is built each time.
      RingtoneAdapter.LayoutMode.VERTICAL   -> {
        findViewById<RecyclerView>(R.id.ringtonesListView).apply {
          removeOnScrollListener(scrollListener)
        }
        playerViewModel?.resetPlayer()
        findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(true)
        ringtoneAdapter?.setLayoutMode(RingtoneAdapter.LayoutMode.VERTICAL)
        findViewById<RecyclerView>(R.id.ringtonesListView).apply {
          adapter = null
          setLayoutManager(null)
          this.addItemDecoration(simpleDividerItemDecoration)
          layoutManager = LinearLayoutManager(this@MainActivity)
          adapter = ringtoneAdapter
        }
        snapHelper.attachToRecyclerView(null)
        // The ad is bound again after the list rebuild in both modes.
        showNativeAd(nativeAdView)
      }
    }
  }

  /**
   * On the first emission, the adapter is created with a prefetching vertical layout. A max of 0
   * recycled views for view type 3 means views of that type are never pooled for reuse, and a null
   * item animator turns off change animations.
   */
  private fun loadRingtoneList(ringtoneList: List<Ringtone>, listMode: RingtoneAdapter.ListMode) {
    if (ringtoneAdapter == null) {
      ringtoneAdapter = RingtoneAdapter(this, clickListener, playerViewModel)
      findViewById<RecyclerView>(R.id.ringtonesListView).apply {
        layoutManager = LinearLayoutManager(this@MainActivity).apply {
          setItemPrefetchEnabled(true)
          setInitialPrefetchItemCount(15)
        }
        recycledViewPool.setMaxRecycledViews(3, 0)
        itemAnimator = null
      }
      findViewById<FrameLayout>(R.id.loadingLayout)?.setVisibility(View.GONE)
      // Rebind data
      findViewById<RecyclerView>(R.id.ringtonesListView).addItemDecoration(simpleDividerItemDecoration)
      findViewById<RecyclerView>(R.id.ringtonesListView).adapter = ringtoneAdapter
      ringtoneAdapter?.updateList(ringtoneList as ArrayList<Ringtone>, listMode)
    }
    // After a favorite toggle outside the FAV list, favPos tells the adapter which position
    // changed; for example, toggling item 5 in ALL gives updateList(list, ALL, favPos = 5). The
    // FAV list is updated without it.
    if (pendingScrollPosition == -1 || listMode == RingtoneAdapter.ListMode.FAV) {
      ringtoneAdapter?.updateList(ringtoneList as ArrayList<Ringtone>, listMode)
    } else {
      ringtoneAdapter?.updateList(ringtoneList as ArrayList<Ringtone>, listMode, favPos = pendingScrollPosition)
    }
    // In the carousel, a favorite toggle in the FAV list scrolls smoothly to the top and selects
    // item 0.
    if (ringtoneAdapter?.getLayoutMode() == RingtoneAdapter.LayoutMode.HORIZONTAL &&
        pendingScrollPosition != -1 && listMode == RingtoneAdapter.ListMode.FAV) {
      findViewById<RecyclerView>(R.id.ringtonesListView)?.smoothScrollToPosition(0)
      selectRingtone(0)
    }
    // The flag is cleared only here, in horizontal mode; while the vertical list is shown, it
    // stays raised until the next carousel load.
    if (ringtoneAdapter?.getLayoutMode() == RingtoneAdapter.LayoutMode.HORIZONTAL && scrollToTopPending) {
      findViewById<RecyclerView>(R.id.ringtonesListView).scrollToPosition(0)
      selectRingtone(0)
      scrollToTopPending = false
    }
    // An empty list clears the selection, which also hides the FAB.
    if (ringtoneList.isEmpty()) {
      selectRingtone(null)
    }
    // Reset so the stored favorite position applies to one list update only.
    pendingScrollPosition = -1
  }
  // </editor-fold>

  private fun logScreenView() {
    // Logs a screen_view event carrying the device name and a fixed screen label.
    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle()
    bundle.putString("device_name", AppUtils.AppHelpers.getDeviceName())
    bundle.putString("screen", "Main Activity")
    firebaseAnalytics?.logEvent("screen_view", bundle)
  }

  private fun setupFabMenu() {
    // The FAB menu starts hidden without animation; selectRingtone and applyLayoutMode show it
    // once a usable ringtone is selected in the carousel.
    findViewById<FloatingActionMenu>(R.id.fabMenu).hideMenuButton(false)
    findViewById<FloatingActionMenu>(R.id.fabMenu).setMenuButtonShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_from_bottom))
    findViewById<FloatingActionMenu>(R.id.fabMenu).setMenuButtonHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom))
    findViewById<FloatingActionMenu>(R.id.fabMenu).setClosedOnTouchOutside(true)
    // The main button first opens the menu; tapping it again while it is open sets the phone
    // ringtone, or starts the download first if needed, and then the toggle closes the menu.
    findViewById<FloatingActionMenu>(R.id.fabMenu).setOnMenuButtonClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        if (!findViewById<FloatingActionMenu>(R.id.fabMenu).isOpened()) {
          Log.d(logTag, "Fab menu is oppened")
        } else {
          if (requestActionIfReady(PendingAction.RINGTONE)) {
            setRingtone()
          } else {
            Log.d(logTag, "Fab menu is closed")
          }
        }
        findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)
      }
    })
    // Each sub-button closes the menu, resets its icon, and acts at once only when
    // requestActionIfReady reports a downloaded selection; otherwise the recorded action waits for
    // the download or permission step.
    findViewById<FloatingActionButton>(R.id.fabContact).setOnClickListener {
      findViewById<FloatingActionMenu>(R.id.fabMenu).close(true)
      findViewById<FloatingActionMenu>(R.id.fabMenu).getMenuIconView().setImageResource(R.drawable.ic_more_fab)
      if (requestActionIfReady(PendingAction.CONTACT_RINGTONE)) {
        pickContactIfPermitted()
      }
    }
    findViewById<FloatingActionButton>(R.id.fabSms).setOnClickListener {
      findViewById<FloatingActionMenu>(R.id.fabMenu).close(true)
      findViewById<FloatingActionMenu>(R.id.fabMenu).getMenuIconView().setImageResource(R.drawable.ic_more_fab)
      if (requestActionIfReady(PendingAction.SMS)) {
        setNotificationRingtone()
      }
    }
    findViewById<FloatingActionButton>(R.id.fabAlarm).setOnClickListener {
      findViewById<FloatingActionMenu>(R.id.fabMenu).close(true)
      findViewById<FloatingActionMenu>(R.id.fabMenu).getMenuIconView().setImageResource(R.drawable.ic_more_fab)
      if (requestActionIfReady(PendingAction.ALARM)) {
        setAlarmRingtone()
      }
    }
    findViewById<FloatingActionButton>(R.id.fabTimer).setOnClickListener {
      findViewById<FloatingActionMenu>(R.id.fabMenu).close(true)
      findViewById<FloatingActionMenu>(R.id.fabMenu).getMenuIconView().setImageResource(R.drawable.ic_more_fab)
      if (requestActionIfReady(PendingAction.TIMER)) {
        showTimerDialog()
      }
    }
    findViewById<FloatingActionButton>(R.id.fabWidget).setOnClickListener {
      findViewById<FloatingActionMenu>(R.id.fabMenu).close(true)
      findViewById<FloatingActionMenu>(R.id.fabMenu).getMenuIconView().setImageResource(R.drawable.ic_more_fab)
      if (requestActionIfReady(PendingAction.WIDGET)) {
        showWidgetDialog()
      }
    }
    AppUtils.AppHelpers.animateFabIcon(findViewById<FloatingActionMenu>(R.id.fabMenu), R.drawable.ic_ringtone_fab, R.drawable.ic_more_fab)
    // The menu UI is restored from the application-wide flag, which can still be set from before
    // this activity instance was created.
    if (BaseApplication.Companion.isMenuShown) {
      findViewById<ImageView>(R.id.menuButton).setImageResource(R.drawable.ic_close)
      searchView?.setVisibility(View.GONE)
      spinner?.setVisibility(View.GONE)
    } else {
      findViewById<ImageView>(R.id.menuButton).setImageResource(R.drawable.ic_menu)
      searchView?.setVisibility(View.VISIBLE)
      spinner?.setVisibility(View.VISIBLE)
    }
  }

  /**
   * The first native ad cached on the application is reused if there is one. Otherwise the loader
   * is built once, and each loaded ad is cached and bound. The placeholder is cleared before
   * addView because the same adView instance is reused and a View can have only one parent.
   */
  private fun showNativeAd(adView: NativeAdView) {
    val appState = BaseApplication.Companion
    if (appState.nativeAds.size >= 1) {
      AdUtils.NativeAdBinder.populateNativeAdView(appState.nativeAds.get(0), adView)
      findViewById<FrameLayout>(R.id.adPlaceholder).removeAllViews()
      findViewById<FrameLayout>(R.id.adPlaceholder).addView(adView)
      findViewById<FrameLayout>(R.id.adPlaceholder).setVisibility(View.VISIBLE)
    } else {
      if (adLoader == null) {
        adLoader = AdLoader.Builder(this, getString(R.string.native_ad_id))
                .forNativeAd {
                  appState.nativeAds.add(it)
                  AdUtils.NativeAdBinder.populateNativeAdView(it, adView)
                  findViewById<FrameLayout>(R.id.adPlaceholder).removeAllViews()
                  findViewById<FrameLayout>(R.id.adPlaceholder).addView(adView)
                  findViewById<FrameLayout>(R.id.adPlaceholder).setVisibility(View.VISIBLE)
                }
                .withAdListener(object : AdListener() {
                  override fun onAdFailedToLoad(adError: LoadAdError) { // Handle the failure by logging, altering the UI, and so on.
                    super.onAdFailedToLoad(adError)
                    Log.e(logTag, "Ad failed to load")
                    findViewById<FrameLayout>(R.id.adPlaceholder).setVisibility(View.GONE)
                  }
                })
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
      }
      // This skips a new request while one is still loading, since every layout switch calls this
      // method.
      if (adLoader?.isLoading() == false) {
        adLoader?.loadAd(AdRequest.Builder().build())
      }
    }
  }

  /**
   * Inflated without a parent. The asset views are registered on the NativeAdView so the ad SDK
   * knows which child holds the headline, body, price, icon and call to action.
   */
  private fun inflateNativeAdView(): NativeAdView {
    nativeAdView = layoutInflater.inflate(R.layout.ad_native, null) as NativeAdView
    nativeAdView.apply {
      // Set other ad assets.
      headlineView = findViewById<View>(R.id.ad_headline)
      bodyView = findViewById<View>(R.id.ad_body)
      priceView = findViewById<View>(R.id.ad_price)
      iconView = findViewById<View>(R.id.ad_icon)
      callToActionView = findViewById<View>(R.id.ad_call_to_action)
    }
    return nativeAdView
  }

  /**
   * The loaded interstitial is stored on the application, where onItemClick and onCreate read it.
   * Dismissing it clears it, so each ad shows once; dismissing it or failing to show it opens the
   * carousel at the saved position.
   */
  private fun loadInterstitialAd() {
    Log.d(logTag + " Ads", "Trying to load Interstitial")
    BaseApplication.Companion.loadInterstitialAd(this, object : InterstitialAdLoadCallback() {
      override fun onAdFailedToLoad(adError: LoadAdError) {
        super.onAdFailedToLoad(adError)
        Log.d(logTag + " Ads", "Interstitial ad failed to load")
        BaseApplication.Companion.interstitialAd = null
      }

      override fun onAdLoaded(interstitialAd: InterstitialAd) {
        super.onAdLoaded(interstitialAd)
        Log.d(logTag + " Ads", "Interstitial is loaded")
        BaseApplication.Companion.let {
          it.interstitialAd = interstitialAd
          // The ad response id is attached to crash reports as a custom key.
          interstitialAd.responseInfo?.responseId?.let {
            FirebaseCrashlytics.getInstance().setCustomKey("interstitial_ad_response_id", it)
          }
          it.interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
              BaseApplication.Companion.interstitialAd = null
              Log.d(logTag + " Ads", "Ad was dismissed, we should go to option activity.")
              applyLayoutMode(RingtoneAdapter.LayoutMode.HORIZONTAL,
                      ringtonesViewModel.getSelectedPosition())
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
              Log.d(logTag + " Ads", "Ad failed to show, we should go to option activity")
              applyLayoutMode(RingtoneAdapter.LayoutMode.HORIZONTAL,
                      ringtonesViewModel.getSelectedPosition())
            }

            override fun onAdShowedFullScreenContent() {
              Log.d(logTag + " Ads", "Ad showed fullscreen content.")
              // Once set, onItemClick stops loading and showing interstitials and opens the
              // carousel directly.
              interstitialShown = true
            }
          })
        }
      }
    })
  }

  /**
   * The observer is bound to the activity lifecycle, null emissions are skipped, and the list mode
   * is captured for every emission.
   */
  private fun observeRingtones(data: LiveData<List<Ringtone>>?,
                               listMode: RingtoneAdapter.ListMode) {
    data?.observe(this, Observer<List<Ringtone>?> {
      it?.let {
        loadRingtoneList(it, listMode)
      }
    })
  }
  // </editor-fold>

  // <editor-fold desc="Permissions">
  private fun hasStoragePermission(): Boolean {
    // WRITE_EXTERNAL_STORAGE is needed only up to API 28; above that, this always returns true. A
    // missing grant is requested under code 100 and false is returned.
    var storagePermissionGranted = true
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      storagePermissionGranted = false
      ActivityCompat.requestPermissions(this, arrayOf<String>(
              Manifest.permission.WRITE_EXTERNAL_STORAGE),
              100)
    }
    return storagePermissionGranted
  }

  /**
   * From API 23 on, a missing grant opens the system manage-write-settings screen for this package
   * and sets the flag that onResume checks. If no activity handles that screen, the action is
   * dropped. Before API 23, WRITE_SETTINGS is requested at runtime under code 101. Every path that
   * does not already have the grant returns false.
   */
  private fun hasWriteSettingsPermission(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.System.canWrite(this)) {
        return true
      } else {
        val intent = Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + getPackageName()))
        if (intent.resolveActivity(getPackageManager()) != null) {
          writeSettingsRequested = true
          startActivity(intent)
        } else {
          AppUtils.AppHelpers.showToast(this, getString(R.string.error_msg))
          pendingAction = PendingAction.NONE
        }
      }
    } else {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, arrayOf<String>(
                Manifest.permission.WRITE_SETTINGS),
                101)
        return false
      }
      return true
    }
    return false
  }

  /**
   * Requests READ_CONTACTS alone under code 102 when missing and returns false.
   */
  private fun hasReadContactsPermission(): Boolean {
    var permissionGranted = true
    if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      permissionGranted = false
      ActivityCompat.requestPermissions(
              this,
              arrayOf(Manifest.permission.READ_CONTACTS),
              102)
    }
    return permissionGranted
  }

  /**
   * Same as the read check but for WRITE_CONTACTS, also under code 102.
   */
  private fun hasWriteContactsPermission(): Boolean {
    var permissionGranted = true
    if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      permissionGranted = false
      ActivityCompat.requestPermissions(
              this,
              arrayOf(Manifest.permission.WRITE_CONTACTS),
              102)
    }
    return permissionGranted
  }

  /**
   * Gathers all missing permissions into one code 102 request: storage up to API 28,
   * WRITE_CONTACTS always, and READ_CONTACTS only from API 30. For example, with nothing granted,
   * API 28 asks for storage and WRITE_CONTACTS, while API 30 asks for WRITE_CONTACTS and
   * READ_CONTACTS.
   */
  private fun hasContactPermissions(): Boolean {
    val permissionsToRequest: MutableList<String> = ArrayList()
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      permissionsToRequest.add(Manifest.permission.WRITE_CONTACTS)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      permissionsToRequest.add(Manifest.permission.READ_CONTACTS)
    }
    return if (permissionsToRequest.isNotEmpty()) {
      ActivityCompat.requestPermissions(this@MainActivity, permissionsToRequest.toTypedArray(), 102)
      false
    } else {
      true
    }
  }
// </editor-fold>
}
