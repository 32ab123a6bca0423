/*
 * Robolectric tests of DownloaderViewModel. Each download becomes a request in the shadowed
 * DownloadManager, and complete() fakes its end and the completion broadcast. On success
 * HostScanner holds the media scan until the test answers it with a media-store uri. The view
 * model's results gather in results, which complete() clears, so each check sees only what
 * followed one event. The tests cover the saved file's name, the database and media rows after
 * success, each finished status, a bad URL and clearing the view model.
 */
package com.meltalio.birdsoundsringtonesfree.data

import android.app.DownloadManager
import android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE
import android.app.DownloadManager.EXTRA_DOWNLOAD_ID
import android.app.DownloadManager.STATUS_FAILED
import android.app.DownloadManager.STATUS_PAUSED
import android.app.DownloadManager.STATUS_PENDING
import android.app.DownloadManager.STATUS_RUNNING
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.media.MediaScannerConnection.OnScanCompletedListener
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.meltalio.birdsoundsringtonesfree.Host
import com.meltalio.birdsoundsringtonesfree.data.Resource.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/** The host's media scanner: each scan waits until the test, as the system's scanner, finishes it. */
@Implements(MediaScannerConnection::class)
class HostScanner {
  companion object {
    /**
     * Shared by all tests and cleared in setUp; only the first path of each scan is recorded with
     * its callback, which is never called here, so the test answers it.
     */
    val scans = mutableListOf<Pair<String, OnScanCompletedListener>>()

    @JvmStatic @Implementation
    fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: OnScanCompletedListener) {
      scans += paths[0] to callback
    }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostScanner::class])
class DownloadTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
  /**
   * A store of the test's own lets tests clear it, which clears the view model inside, and get a
   * fresh one from it afterwards.
   */
  private val store = ViewModelStore()
  private lateinit var downloader: DownloaderViewModel
  private val results = mutableListOf<Resource<Ringtone>>()

  @Before fun setUp() {
    Host.reset()
    Host.providers()
    HostScanner.scans.clear()
    downloader = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(DownloaderViewModel::class.java)
    downloader.getResults().observeForever { results += it }
  }

  private fun download(url: String?, name: String = "Mallard") =
    Ringtone(name, "Bird Sounds Ringtones Free", 1, url, "sound1.mp3", -1L, true, false, false, 8)
      .apply { id = 1; downloader.downloadRingtone(this) }

  private fun request(ringtone: Ringtone) = shadowOf(manager.getRequest(ringtone.downloadId!!))

  /** The download manager ends the download with [status], leaving the file when it succeeded, and says so. */
  private fun complete(ringtone: Ringtone, status: Int, id: Long = ringtone.downloadId!!) {
    request(ringtone).status = status
    // On success a 16-byte file is written where the request points, creating its folders first.
    if (status == STATUS_SUCCESSFUL) File(request(ringtone).destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(16))
    // Cleared before the broadcast so results holds only what this completion produced.
    results.clear()
    app.sendBroadcast(Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id))
    Host.idle()
  }

  @Test
  fun aDownloadGoesToTheMediaLibraryAndMarksTheRingtoneDownloaded() {
    Host.waitUntil { rows().size == 25 }
    val mallard = download("https://example.com/birds/mallard.mp3")
    assertEquals(Status.LOADING, results.single().status)
    assertEquals(listOf("https://example.com/birds/mallard.mp3", "Mallard"), request(mallard).run { listOf(uri.toString(), title) })

    complete(mallard, STATUS_SUCCESSFUL)
    val (path, scan) = HostScanner.scans.single()
    assertEquals(request(mallard).destination.path, path)
    // An empty row inserted into the media store supplies a real uri for the scanner's answer; the
    // checks below expect the view model to fill that row.
    val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
    scan.onScanCompleted(path, uri)
    Host.waitUntil { results.isNotEmpty() }
    assertEquals(Status.SUCCESS, results.single().status)
    val row = rows().first()
    // After success the row keeps the download id and is no longer rewarded, though the ringtone
    // passed in was, and it points at the media uri instead of its seeded file name.
    assertEquals(listOf(true, false, uri.toString(), mallard.downloadId),
      listOf(row.isDownloaded, row.isRewarded, row.locationFilesystem, row.downloadId))
    app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE), null, null, null)!!.use {
      it.moveToFirst()
      assertEquals(listOf(path, "1"), listOf(it.getString(0), it.getString(1)))
    }
  }

  @Test
  fun theFileIsNamedFromTheCleanedTitleAndTheUrlsExtension() {
    // In the first title spaces, the hyphen and the ampersand each become an underscore while the
    // comma and apostrophe drop out. The extension comes from the URL's path, so a query is
    // ignored, and a path ending in a dot or with no extension gets .mp3.
    for ((name, url, file) in listOf(
      Triple("Blue Jay - Call, Bird's & Co", "https://example.com/jay.ogg", "Blue_Jay___Call_Birds___Co.ogg"),
      Triple("Owl", "https://example.com/owl.mp3?token=abc", "Owl.mp3"),
      Triple("Gull", "https://example.com/gull.", "Gull.mp3"),
      Triple("Loon", "https://example.com/loon", "Loon.mp3"),
      Triple("Crow", "http://localhost/crow", "Crow.mp3"))) {
      val path = request(download(url, name)).destination.path!!
      assertTrue(path, path.endsWith("/Ringtones/${app.packageName}/$file"))
    }
  }

  @Test
  fun eachStatusOfTheFinishedDownloadIsReported() {
    // A completion for an id that no download has yet only has to pass without failing; complete()
    // later clears whatever it caused.
    app.sendBroadcast(Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 1L)) // before any download
    Host.idle()
    val statuses = mapOf(STATUS_FAILED to Status.ERROR, STATUS_RUNNING to Status.LOADING, STATUS_PENDING to Status.LOADING, STATUS_PAUSED to Status.LOADING)
    for ((status, reported) in statuses) {
      // Each pass starts a new download, so each status is checked on its own request.
      complete(download("https://example.com/owl.mp3"), status)
      assertEquals(reported, results.single().status)
    }
    val owl = download("https://example.com/owl.mp3")
    // An id that belongs to no download produces no result at all.
    complete(owl, STATUS_SUCCESSFUL, owl.downloadId!! + 100)
    assertEquals(emptyList<Resource<Ringtone>>(), results)
    // the scanner finds no media row for the file
    complete(owl, STATUS_SUCCESSFUL)
    HostScanner.scans.last().second.onScanCompleted(request(owl).destination.path, null)
    assertTrue(results.single().run { status == Status.ERROR && message!!.startsWith("Cannot add ringtone to media library") })
  }

  @Test
  fun anEmptyOrMissingUrlIsAnError() {
    download("")
    download(null)
    assertEquals(listOf(Status.LOADING, Status.ERROR, Status.LOADING, Status.ERROR), results.map { it.status })
    assertEquals(0, manager.requestCount)
  }

  @Test
  fun clearingTheViewModelCancelsTheDownloadInProgressButKeepsAFinishedOne() {
    val owl = download("https://example.com/owl.mp3")
    complete(owl, STATUS_SUCCESSFUL)
    // Clearing the store clears this view model, so a new one is fetched for the second download
    // below.
    store.clear()
    assertTrue(manager.getRequest(owl.downloadId!!) != null)
    downloader = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(DownloaderViewModel::class.java)
    val crow = download("https://example.com/crow.mp3")
    store.clear()
    assertEquals(null, manager.getRequest(crow.downloadId!!))
  }
}
