/*
 * Static helpers for UI animation, device and network checks, store links and sharing, plus saving
 * a ringtone file into the media store. Most helpers take a nullable Context and do nothing,
 * return false or report an error when it is null. Saving runs asynchronously: addToMediaStore
 * asks the media scanner to index an existing file, and the scanner's listener then marks the new
 * row as a ringtone, notification and alarm and reports the outcome through SaveCallback. The FAB
 * helper builds an animator set that the menu uses for its icon toggle, with a listener that swaps
 * the icon as the grow phase starts.
 */
package com.meltalio.birdsoundsringtonesfree.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.util.Log
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import com.github.clans.fab.FloatingActionMenu
import com.meltalio.birdsoundsringtonesfree.data.Ringtone
import java.io.File
import java.util.TimeZone

class AppUtils {

    /**
     * Outcome of addToMediaStore: onSuccess receives the content Uri of the updated row, and
     * onError receives a text naming the step that failed.
     */
    interface SaveCallback {
        fun onSuccess(result: Any?)
        fun onError(error: String)
    }

    companion object AppHelpers {
        /**
         * Builds a shrink-then-grow animation for the menu icon and hands it to the menu as its
         * icon toggle animation; nothing plays until the menu toggles.
         */
        fun animateFabIcon(fabMenu: FloatingActionMenu, closedIcon: Int, openedIcon: Int) {
            val set = AnimatorSet()

            // The icon first shrinks to 20% of its size on both axes in 50 ms, then grows back to
            // full size over 150 ms.
            val scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f)
            val scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f)

            val scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f)
            val scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f)

            scaleOutX.duration = 50
            scaleOutY.duration = 50

            scaleInX.duration = 150
            scaleInY.duration = 150

            // The listener is attached to the grow phase, so the icon is swapped while it is
            // smallest, right after the shrink ends.
            scaleInX.addListener(FabIconAnimatorListener(fabMenu, openedIcon, closedIcon))

            set.play(scaleOutX).with(scaleOutY)
            // after(scaleOutX) starts the grow pair only once the shrink pair ends, giving 200 ms
            // in total; the overshoot interpolator with tension 2 makes each scale pass beyond its
            // target before settling, so the grow briefly exceeds full size.
            set.play(scaleInX).with(scaleInY).after(scaleOutX)
            set.setInterpolator(OvershootInterpolator(2F))

            fabMenu.setIconToggleAnimatorSet(set)
        }

        /**
         * Constructor order is opened icon, then closed icon, which matches the call in
         * animateFabIcon.
         */
        class FabIconAnimatorListener(
            private val menu: FloatingActionMenu,
            private val iconOpened: Int,
            private val iconClosed: Int
        ) : AnimatorListenerAdapter() {
            /**
             * Reads isOpened when the grow phase starts and shows the opened icon if the menu
             * reports open at that moment, otherwise the closed one.
             */
            override fun onAnimationStart(animation: Animator) {
                menu.getMenuIconView().setImageResource(
                    if (menu.isOpened()) iconOpened else iconClosed
                )
            }
        }

        /**
         * capitalize upper-cases only the first character. For example, manufacturer "acme" with
         * model "acme 5" gives "Acme 5", while the same manufacturer with model "X5" gives "Acme
         * X5".
         */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.startsWith(manufacturer)) {
                model.capitalize()
            } else manufacturer.capitalize() + " " + model
        }

        /**
         * Returns false for a null context; otherwise returns true only when an active network
         * exists and reports itself connected.
         */
        fun isNetworkConnected(context: Context?): Boolean {
            if (context != null) {
                val connectivityManager =  context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                return activeNetworkInfo != null && activeNetworkInfo.isConnected
            }
            return false
        }

        /**
         * On API 23 and up, only the default time zone id is checked. Below that, the SIM country
         * is checked first, then the network country (skipped for CDMA or no-radio phones), then
         * the time zone. The first check that matches returns true at once; every other path,
         * including a thrown exception, returns false.
         */
        fun isEuUser(context: Context?): Boolean {
            var result: Boolean = false
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    var iso = TimeZone.getDefault()?.id
                    iso = iso?.toLowerCase()
                    val length = iso?.length ?: 0
                    // An id shorter than 10 characters, for example "UTC", is logged as unknown
                    // and gives false without further checks.
                    if (length < 10) {
                        Log.e("Utils", "Unknown zone: $iso")
                        return result
                    }
                    // Matches any id whose lowercased form contains "euro", for example
                    // Europe/Berlin becomes europe/berlin.
                    if (iso?.contains("euro") == true) {
                        Log.d("Utils", "Is EU user: $iso")
                        return true
                    }
                } else {
                    // The nullable cast lets a null context or missing service yield null instead
                    // of throwing, and every later read goes through a safe call.
                    val teleMgr = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

                    // by SIM country
                    var iso: String? = teleMgr?.simCountryIso
                    // Null is replaced by an empty string, so the length test fails instead of
                    // throwing; only two-letter codes are looked up.
                    if (iso == null) iso = ""
                    if (iso.length == 2 && isEuCountry(iso)) {
                        Log.d("Utils", "Is EU user SIM: $iso")
                        return true
                    }

                    // With a null manager, both comparisons are true, so this block still runs;
                    // the network iso is then null, becomes empty and falls through to the time
                    // zone check.
                    if (teleMgr?.phoneType != TelephonyManager.PHONE_TYPE_CDMA && teleMgr?.phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                        // by network
                        iso = teleMgr?.networkCountryIso
                        if (iso == null) iso = ""
                        if (iso.length == 2 && isEuCountry(iso)) {
                            Log.d("Utils", "Is EU user network: $iso")
                            return true
                        }
                    }

                    // by timezone
                    iso = TimeZone.getDefault()?.id
                    iso = iso?.toLowerCase()
                    val length = iso?.length ?: 0
                    if (length < 10) {
                        Log.e("Utils", "Unknown zone: $iso")
                        return result
                    }
                    if (iso?.contains("euro") == true) {
                        Log.d("Utils", "Is EU user: $iso")
                        return true
                    }
                }
                result = false
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }

            return result
        }

        private enum class EuCountry {
            AT, BE, BG, HR, CY, CZ, DK, EE, FI, FR, DE, GR, HU, IE, IT, LV, LT, LU, MT, NL, PL, PT, RO, SK, SI, ES, SE, GB, GF, PF, TF, EL, UK, ME, IS, AL, RS, TR, MK
        }

        /**
         * Case-insensitive linear scan over the enum names, so "fr" and "FR" both match; any
         * string not equal to a name, including an empty one, gives false.
         */
        fun isEuCountry(country: String): Boolean {
            EuCountry.values().forEach { eu ->
                if (country.equals(eu.name, true))
                    return true
            }
            return false
        }

        /**
         * Splits milliseconds into hours, minutes and seconds by division and remainder, dropping
         * leftover milliseconds. Hours appear only when nonzero, and seconds are padded to two
         * digits but minutes are not: 3,725,000 ms gives "1:2:05" and 65,000 ms gives "1:05".
         */
        fun formatDuration(duration: Long): String {
            var duration = duration
            val hours = (duration / (1000 * 60 * 60)).toInt()
            // The Int product 3,600,000 fits easily in Int range and is widened to Long for the
            // remainder.
            duration %= (1000 * 60 * 60).toLong()

            val minutes = (duration / (1000 * 60)).toInt()
            duration %= (1000 * 60).toLong()

            val seconds = (duration / (1000)).toInt()

            var formattedDuration = ""
            formattedDuration += if (hours > 0) {
                "" + hours + ":"
            } else {
                ""
            }

            formattedDuration += "" + minutes + ":"
            formattedDuration += if (seconds < 10) {
                "0" + seconds
            } else {
                "" + seconds
            }

            return formattedDuration
        }



        /**
         * Opens the store's developer page, trying the market scheme first and falling back to the
         * web page when no activity resolves it; a null context does nothing.
         */
        fun openDeveloperPage(context: Context?) {
            if (context != null) {
                val pm: PackageManager = context.getPackageManager()
                val devAppPk = "Example-Dev"
                val linkDeveloperApps = Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + devAppPk))
                // NEW_TASK lets the activity start from a non-activity context such as an
                // application context.
                linkDeveloperApps.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    // If even the web fallback has no handler, the resulting
                    // ActivityNotFoundException is caught and printed, and nothing opens.
                    if (linkDeveloperApps.resolveActivity(pm) != null) context.startActivity(linkDeveloperApps) else {
                        linkDeveloperApps.data =
                            Uri.parse("https://play.google.com/store/apps/developer?id=$devAppPk")
                        context.startActivity(linkDeveloperApps)
                    }
                } catch (anfe: ActivityNotFoundException) {
                    anfe.printStackTrace()
                }
            }
        }

        /**
         * Same two-step approach as openDeveloperPage, but for this app's own listing, built from
         * the context's package name; the web fallback uses plain http.
         */
        fun openStorePage(context: Context?) {
            if (context != null) {
                val pm: PackageManager = context.getPackageManager()
                val linkToApp = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                linkToApp.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    if (linkToApp.resolveActivity(pm) != null) context.startActivity(linkToApp) else {
                        linkToApp.data =
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                        context.startActivity(linkToApp)
                    }
                } catch (anfe: ActivityNotFoundException) {
                    anfe.printStackTrace()
                }
            }
        }


        /**
         * Sends the text to an app that handles plain-text ACTION_SEND, without wrapping the
         * intent in a chooser; a null context skips the start.
         */
        fun shareText(text: String, context: Context?){
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"
            }

            context?.startActivity(sendIntent)

        }

        fun showToast(context: Context?, message: String) {
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Runs when the scan of one file ends. A non-null uri means the file got a media store
         * row, which is then updated with its path, the ringtone's file name as title, an MP3 MIME
         * type, and flags that make it selectable as a ringtone, notification and alarm but not as
         * music.
         */
        private class MediaScannerListener(private val absolutePath: String, private val ringtone: Ringtone, private val resolver: ContentResolver, private val callback: SaveCallback?):
            MediaScannerConnection.OnScanCompletedListener{
            override fun onScanCompleted(path: String?, uri: Uri?) {
                if (uri != null) {

                    // Update MediaStore with the correct metadata
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DATA, absolutePath)
                        put(MediaStore.MediaColumns.TITLE, ringtone.getFileName())
                        put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
                        put(MediaStore.Audio.Media.IS_RINGTONE, true)
                        put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
                        put(MediaStore.Audio.Media.IS_ALARM, true)
                        put(MediaStore.Audio.Media.IS_MUSIC, false)
                    }

                    // Success is reported only if at least one row changed. Zero rows or a null
                    // uri go to onError, so each time this listener fires the callback gets
                    // exactly one call.
                    val rowsUpdated = resolver.update(uri, values, null, null)
                    Log.d("MediaScanner", "Updated $rowsUpdated rows for $uri")
                    if (rowsUpdated > 0) {
                        callback?.onSuccess(uri)
                    } else {
                        callback?.onError("rowsUpdated = 0 on devices SDK<29")
                    }
                } else {
                    callback?.onError("MediaScannerConnection uriScanned is null on devices SDK<29")
                }
            }
        }

        fun addToMediaStore(uriString: String, ringtone: Ringtone, context: Context?, callback: SaveCallback?){

            val absolutePathSrc = uriString.replace("file://", "")

            //SCAN FILE TO ADD TO MEDIA STORE
            val resolver = context?.getContentResolver()
            val srcFile = File(absolutePathSrc)
            val source = Uri.fromFile(srcFile)


            // The scan starts only if the context supplied a resolver and the file exists;
            // otherwise onError is called at once and no scan runs.
            if (resolver != null && source != null && srcFile.exists()) {
                val absolutePath = srcFile.absolutePath

                // Scanning is asynchronous: this call returns immediately, and the listener later
                // updates the row and calls back.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf<String>(absolutePath),
                    arrayOf<String>("audio/*"),
                    MediaScannerListener(absolutePath, ringtone, resolver, callback)
                )

            } else {
                callback?.onError("Content resolver, uri from file copied = null or file does not exist on devices SDK<29")
            }

        }

    }
}
