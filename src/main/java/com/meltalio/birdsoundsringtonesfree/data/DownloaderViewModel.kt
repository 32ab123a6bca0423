/*
 * Saves a ringtone to shared storage, either by copying a bundled asset or by enqueuing a
 * DownloadManager request, and reports loading, error and success as Resource values through one
 * LiveData. A download finishes in the broadcast receiver, which reads the download's status,
 * registers the file with the media store through AppUtils, and writes the new location and
 * downloaded flag to the database on a worker thread. After that write it either publishes success
 * or starts the next ringtone from mQueue. Asset copies write the stream themselves, through
 * MediaStore on Android 10 and later and to the public ringtones folder before that.
 * mCurrentRingtone is shared state: each operation sets it, and both the receiver and onCleared
 * read it.
 */
package com.meltalio.birdsoundsringtonesfree.data

import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.meltalio.birdsoundsringtonesfree.utils.AppUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val tag = "DownloaderViewModel"

// The Java classes keep their companions in static fields named Companion; a typed value reaches
// the field, where a plain Resource.Companion would name the nested class.
private val resource: Resource.Companion = Resource.Companion
private val ringtonesDB: RingtonesDB.Companion = RingtonesDB.Companion

/**
 * This viewModel provides download and copy operations for a [Ringtone] model that is passed
 * to its methods. Handles download & writing to storage logic.
 * Provides [Resource] that can be obtained from the publicly accessible [getResults] method.
 * You must call [copyFromAssets] or [downloadRingtone] in order to obtain data from previously
 * described [Resource].
 */
class DownloaderViewModel(
    private val appContext: Application
) : AndroidViewModel(appContext) {

    /**
     * Used to enqueue requests in downloadRingtone and to query or remove them by id in the
     * receiver and cancelDownload.
     */
    private val downloadManager = appContext
        .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Every operation first sets loading and later replaces it with error or success; being
     * LiveData, observers only see the latest state.
     */
    private val resultLiveData = MutableLiveData<Resource<Ringtone>>()
    /**
     * Drained one item at a time: processQueue takes the head, and the receiver calls processQueue
     * again after each successful download while items remain.
     */
    private val mQueue: ArrayList<Ringtone> = arrayListOf()
    /**
     * Null when the database cannot be obtained; every update call below then does nothing through
     * the safe call.
     */
    private val ringtoneDao = ringtonesDB.getDatabase(appContext)?.ringtoneDao()

    /**
     * Set by copyFromAssets, and by downloadRingtone once the URL has parsed; the receiver and
     * onCleared check isInitialized before reading it.
     */
    private lateinit var mCurrentRingtone: Ringtone

    /**
     * Registered in init for ACTION_DOWNLOAD_COMPLETE; registered without a handler, onReceive
     * runs on the main thread, which lets it call setValue directly.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra both give -1, which the check below rejects.
            val currentDownloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
            Log.d(tag, "onReceive: ${currentDownloadId}")

            // A broadcast that arrives before any download or copy has set mCurrentRingtone is
            // ignored.
            if (currentDownloadId > -1 && ::mCurrentRingtone.isInitialized && currentDownloadId == mCurrentRingtone.downloadId) {
                val query = DownloadManager.Query()
                query.setFilterById(currentDownloadId)
                // Filtered by a single id, the cursor holds at most one row.
                val cursor = downloadManager.query(query)

                //check that found download with currentDownloadId is present in queue
                if (cursor != null && cursor.moveToFirst()) {
                    Log.d(tag, "Found this download in queue")

                    with(cursor) {
                        // Failed maps to error; running, pending and paused map to loading;
                        // successful starts media store registration.
                        val status = getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        when (status) {
                            DownloadManager.STATUS_FAILED -> {
                                Log.d(tag, "Status - failed")
                                resultLiveData.setValue(resource.error("", null))
                            }
                            DownloadManager.STATUS_RUNNING,
                            DownloadManager.STATUS_PENDING,
                            DownloadManager.STATUS_PAUSED -> {
                                Log.d(tag, "Status - $status (in progress)")
                                resultLiveData.setValue(resource.loading(null))
                            }
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                Log.d(tag, "Status - successful")
                                // The local URI string of the downloaded file goes to AppUtils,
                                // which reports the resulting media store URI back through the
                                // callback.
                                getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).let { localUri ->
                                    mCurrentRingtone?.apply {
                                        AppUtils.addToMediaStore(
                                            uriString = localUri,
                                            ringtone = this,
                                            context = appContext,
                                            callback = object : AppUtils.SaveCallback {
                                                // The URI arrives typed as Any; a null value takes
                                                // the error branch below, and a non-Uri value would
                                                // fail the cast.
                                                override fun onSuccess(uri: Any?) {
                                                    (uri as Uri?)?.let {
                                                        // The ringtone now points at the media store URI,
                                                        // and isRewarded is reset to false along with
                                                        // isDownloaded set to true.
                                                        locationFilesystem = it.toString()
                                                        isDownloaded = true
                                                        isRewarded = false
                                                        // Because the DAO write runs on its own thread,
                                                        // success is only reported once the row has been
                                                        // updated.
                                                        Thread(object : Runnable {
                                                            override fun run() {
                                                                ringtoneDao?.update(this@apply)
                                                                Log.d(tag, "Ringtone was updated - status & location")
                                                                // With an empty queue the chain ends here; otherwise
                                                                // the next ringtone's loading and result values
                                                                // replace this one, so no success is posted for it.
                                                                if (mQueue.isEmpty()) {
                                                                    // Reported through postValue, not setValue, because this runs on
                                                                    // the worker thread.
                                                                    resultLiveData.postValue(resource.success(null))
                                                                    Log.d(tag, "Notifying observer: ringtone was updated - status & location")
                                                                } else {
                                                                    // continue with the next queued ringtone on the main thread
                                                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                                                        override fun run() {
                                                                            // processQueue calls downloadRingtone, which uses
                                                                            // setValue and so needs the main thread.
                                                                            processQueue()
                                                                        }
                                                                    })
                                                                }
                                                            }
                                                        }).start()
                                                        Log.d(tag, "Started thread: ringtone was updated - status & location")
                                                    } ?: kotlin.run {
                                                        // Reached when the callback supplies a null URI; the
                                                        // ringtone row is not updated.
                                                        resultLiveData.setValue(resource.error(("No uri passed"), null))
                                                    }
                                                }

                                                override fun onError(message: String) {
                                                    // The database row is left as it was on this path.
                                                    resultLiveData.setValue(resource.error("Cannot add ringtone to media library: $message", null))

                                                }
                                            }
                                        )
                                    } ?: kotlin.run {
                                        resultLiveData.setValue(resource.error("No current ringtone", null))
                                    }
                                }
                            }
                        }
                    }
                }
                // Closes the cursor whether or not it had a row; a null cursor is skipped.
                cursor?.close()
            }
        }
    }

    /**
     * Returns true only when the id is still known to DownloadManager, its download has not
     * finished, and exactly one entry was removed. A null id returns false. A finished download
     * is kept, as removing it deletes its file.
     */
    private fun cancelDownload(downloadId: Long?): Boolean {
        downloadId?.let {
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            // use closes the cursor on every path, including the return from inside the block.
            downloadManager.query(query)?.use { cursor ->
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                    // remove returns how many downloads it removed, so 1 means this single id was
                    // cancelled.
                    return downloadManager.remove(it) == 1
                }
            }
        }
        return false
    }


    /**
     * Starts the head of the queue and removes it first; an empty queue does nothing. remove(r)
     * drops the first element equal to r, which is the head itself.
     */
    private fun processQueue() {
        if (mQueue.isNotEmpty()) mQueue[0].also { r ->
            mQueue.remove(r)
            downloadRingtone(r)
        }
    }

    /**
     * Registered here and unregistered in onCleared, so the receiver is active for this
     * ViewModel's whole lifetime.
     */
    init {
        appContext.registerReceiver(
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    /**
     * Reads mCurrentRingtone without checking isInitialized, so callers must check it first, as
     * onCleared does.
     */
    private fun getCurrentDownloadId(): Long? {
        return mCurrentRingtone.downloadId
    }

    override fun onCleared() {
        super.onCleared()
        appContext.unregisterReceiver(downloadReceiver)
        // The isInitialized check comes first so getCurrentDownloadId is never reached before any
        // operation; a true result means an unfinished download was removed.
        if (::mCurrentRingtone.isInitialized && cancelDownload(getCurrentDownloadId())) {
            Log.d(tag, "onCleared: Download with ${getCurrentDownloadId()} was canceled")
        }
    }

    /**
     * Copies any sound resource from assets by passing the file that has location filesystem
     * field pointing to a valid file in assets folder of the app. This method does not send any
     * check for validation whether the passed file provides valid data for this data.
     * [copyFromAssets] will notify main thread observer of [getResults] only if the file was
     * actually save in storage. Otherwise, the returned result may be either [Resource.STATUS.ERROR]
     * or [Resource.STATUS.LOADING].
     */
    fun copyFromAssets(ringtone: Ringtone) {
        Log.d(tag, "Downloading ringtone ${ringtone.fileName} from assets...")
        //internally notify observer about current progress
        resultLiveData.setValue(resource.loading(null))

        // Set before the copy starts; the IOException branch below returns it as the error's data.
        mCurrentRingtone = ringtone
        // A 3000-byte asset is copied in chunks of 1024, 1024 and 952 bytes.
        val bufSize = 1024
        // Spaces, hyphens and ampersands become underscores and commas and apostrophes are
        // dropped, so "Robin - Dawn, Bird's" becomes "Robin___Dawn_Birds".
        val fileName = ringtone.fileName
            .replace(" ", "_").replace("-","_")
            .replace(",", "").replace("'", "")
            .replace("&", "_")

        //for devices with SDK >= 29 use MediaStore
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = appContext.contentResolver
            // Marks the new entry as usable for ringtone, notification and alarm, placed under
            // Ringtones/<package name> in shared storage.
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Audio.Media.TITLE, fileName)
                put(MediaStore.Audio.Media.IS_RINGTONE, true)
                put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
                put(MediaStore.Audio.Media.IS_ALARM, true)
                // The MIME type is always the one for mp3, whatever format the asset holds.
                put(MediaStore.Audio.Media.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension("mp3"))
                put(MediaStore.Audio.Media.RELATIVE_PATH, "${Environment.DIRECTORY_RINGTONES}/${appContext.packageName}")
            }
            // insert creates the media entry up front and returns its content URI; null takes the
            // error branch below.
            val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)

            uri?.apply {
                try {
                    // The mode "rwt" opens for read-write and truncates, so any content already at
                    // this URI is replaced.
                    val output = resolver.openOutputStream(this, "rwt")

                    output.use {
                        // locationFilesystem must hold an asset path here; a null value throws
                        // inside the try and is reported as an error.
                        appContext.assets.open(ringtone.locationFilesystem!!).use { input ->
                            val fileData = ByteArray(bufSize)
                            var read = input.read(fileData)

                            while (read != -1) {
                                // Only the count just read is written, so the last, partial buffer
                                // adds no stale bytes.
                                it?.write(fileData, 0, read)
                                read = input.read(fileData)
                            }
                        }
                    }

                    // The same object now holds the content URI in place of the asset path, so it
                    // no longer works as input for another asset copy.
                    mCurrentRingtone.locationFilesystem = this.toString()
                    mCurrentRingtone.isDownloaded = true

                    // The row is written on a worker thread, then success is posted to the main
                    // looper because setValue needs the main thread.
                    Thread(object : Runnable {
                        override fun run() {
                            ringtoneDao?.update(ringtone)
                            Log.d(tag, "Ringtone was updated - status & location")
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    resultLiveData.setValue(resource.success(null))
                                    Log.d(tag, "Notifying observer: ringtone was updated - status & location")
                                }
                            })
                        }
                    }).start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception, such as a missing asset or a null path, ends here with its
                    // message appended.
                    resultLiveData.setValue(resource.error(("Exception while copying from Assets on devices with SDK >= 29 ->" + e.message), null))
                }
            } ?: kotlin.run {
                resultLiveData.setValue(resource.error(("URI of inserted file was null on devices with SDK >= 29 after resolver.insert"), null))
            }
        }

        else {
            // Declared outside the try so the finally block can close whichever streams were
            // opened.
            var input: InputStream? = null
            var output: OutputStream? = null

            try {
                val root = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_RINGTONES), appContext.packageName)
                // The file always ends in .mp3, for example Ringtones/<package
                // name>/Robin___Dawn_Birds.mp3.
                val outputFile = File(root, "$fileName.mp3")
                // The result of mkdirs is not checked; if the folder is still missing, opening the
                // output throws an IOException that the catch below reports.
                root.mkdirs()
                input = appContext.assets.open(ringtone.locationFilesystem!!)
                output = FileOutputStream(outputFile)

                var read: Int
                val fileData = ByteArray(bufSize)
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes just read.
                while (input.read(fileData).also { read = it } != -1) {
                    output.write(fileData, 0, read)
                }

                // On this path AppUtils builds the media store entry from the written file's
                // absolute path instead of inserting it directly.
                AppUtils.addToMediaStore(
                    uriString = outputFile.absolutePath,
                    ringtone = ringtone,
                    context = appContext,
                    callback = object : AppUtils.SaveCallback {
                        override fun onSuccess(uri: Any?) {
                            // A null URI goes to the error branch; a non-Uri value would fail the
                            // cast.
                            if ((uri as Uri?) != null) {
                                ringtone.locationFilesystem = uri.toString()
                                ringtone.isDownloaded = true

                                Thread(object : Runnable {
                                    override fun run() {
                                        ringtoneDao?.update(ringtone)
                                        Log.d(tag, "Ringtone was updated - status & location")
                                        Handler(Looper.getMainLooper()).post(object : Runnable {
                                            override fun run() {
                                                resultLiveData.setValue(resource.success(null))
                                                Log.d(tag, "Notifying observer: ringtone was updated - status & location")
                                            }
                                        })
                                    }
                                }).start()
                                Log.d(tag, "Started thread: ringtone was updated - status & location")
                            } else {
                                // The save callback may run off the main thread, so the error is
                                // posted to the main looper before calling setValue.
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        resultLiveData.setValue(resource.error((""), null))
                                    }
                                })
                            }
                        }

                        override fun onError(message: String) {
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    resultLiveData.setValue(resource.error("Cannot add ringtone to media library: $message", null))
                                }
                            })
                        }
                    }
                )

            } catch (e: IOException) {
                e.printStackTrace()
                // Unlike the other errors in this class, this one carries the current ringtone as
                // its data.
                resultLiveData.setValue(resource.error(e.localizedMessage, mCurrentRingtone))
            }
            finally {
                // Errors while closing are only logged and never change the reported result.
                try {
                    input?.close()
                    output?.flush()
                    output?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Enqueues a DownloadManager request for the ringtone's original URL and stores the returned
     * id on the ringtone; the receiver handles completion. An empty URL, or an exception while
     * building or enqueueing the request, reports an error instead.
     */
    fun downloadRingtone(ringtone: Ringtone) {
        Log.d(tag, "Downloading ringtone ${ringtone.fileName}...")
        //internally notify observer about current progress
        resultLiveData.setValue(resource.loading(null))

        // Only the empty string is rejected here; other bad URLs surface as exceptions from the
        // request or from enqueue and are caught below.
        if (ringtone.locationOriginal != "") {
            try {
                val downloadUri = Uri.parse(ringtone.locationOriginal)

                if (downloadUri != null) {
                    // Set before enqueue; the id assigned below lands on this same object, and the
                    // receiver compares broadcasts against it.
                    mCurrentRingtone = ringtone

                    val fileName = ringtone.fileName
                        .replace(" ", "_").replace("-","_")
                        .replace(",", "").replace("'", "")
                        .replace("&", "_")

                    // Taken from the last dot of the URL's last path segment; none gives "".
                    val extensionString = downloadUri.lastPathSegment.orEmpty().substringAfterLast(".", "")
                    if (extensionString != null) {
                        var fileExtension = extensionString.replaceFirst(".", "").replace("?", "")
                        // A longer extension that contains mp3, such as "mp3x", becomes "mp3",
                        // while "wav" stays as it is; a name without a dot gives "" and becomes
                        // "mp3" on the next line.
                        if (fileExtension.contains("mp3") && fileExtension.length > 3) fileExtension = "mp3"
                        if (fileExtension == "") fileExtension = "mp3"

                        // The file goes to Ringtones/<package name>/<name>.<extension>, for
                        // example Robin___Dawn_Birds.mp3, and media scanning is allowed for it.
                        val request = DownloadManager.Request(downloadUri).apply {
                            allowScanningByMediaScanner()
                            setVisibleInDownloadsUi(false)
                            setTitle(ringtone.fileName)
                            setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_RINGTONES,
                                "${appContext.packageName}/${fileName}.${fileExtension}"
                            )
                        }

                        Log.d(tag, "Request was sent")
                        // The id is kept only on the in-memory ringtone and is not written to the
                        // database here.
                        ringtone.downloadId = downloadManager.enqueue(request)
                    }
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
                // Exceptions from parsing, building or enqueueing end here; mCurrentRingtone may
                // already point at this ringtone.
                resultLiveData.setValue(resource.error(("Cannot download: ${e.localizedMessage}"), null))
            }
        } else {
            resultLiveData.setValue(resource.error(("No download url provided"), null))
        }
    }

    /**
     * Returns the Application this ViewModel was built with.
     */
    fun getAppContext() = appContext

    /**
     * Publicly available method to return the caller the internal [resultLiveData], filled with
     * up-to-date results.
     * @return [resultLiveData] which is bound to resulting [Ringtone] object that was passed to
     * [DownloaderViewModel] as one of its methods.
     */
    fun getResults(): MutableLiveData<Resource<Ringtone>> = resultLiveData
}
