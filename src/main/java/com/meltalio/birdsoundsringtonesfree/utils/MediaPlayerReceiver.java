/*
 * Plays a ringtone from a home-screen widget button through one MediaPlayer held in a static
 * field, and switches the widget's play/stop icon to match. onReceive stores the widget id,
 * ringtone URI and context from the broadcast. It then either toggles playback ("actionPlay") or
 * restarts playback with the URI it was given ("actionPlayTimer"). Playing runs resetPlayer and
 * then playLocalTrack, which prepares asynchronously, and the player's own callbacks start the
 * sound and later restore the play icon. For actionPlay the URI being played is saved in AppPrefs,
 * so a later press can tell whether it is for the same ringtone.
 */
package com.meltalio.birdsoundsringtonesfree.utils;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.meltalio.birdsoundsringtonesfree.R;
import com.meltalio.birdsoundsringtonesfree.RingtoneWidgetProvider;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MediaPlayerReceiver extends BroadcastReceiver implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Static so that a later broadcast, handled by a new receiver instance, can still reach and
     * stop the player an earlier instance started.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Taken from each broadcast's extras; 0 when absent.
     */
    private int widgetId;
    /**
     * Null only when the intent has no extras. A bundle that lacks the key gives an empty string
     * instead.
     */
    private String ringtoneUri;
    /**
     * Assigned in onReceive; every helper below uses it, so they only work after that assignment.
     */
    public Context context;

    /**
     * Any existing player is released first, so only one instance holds audio resources. The new
     * one is routed to the music stream, through AudioAttributes from Lollipop on and the legacy
     * stream type before that.
     */
    private final void resetPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mediaPlayer != null) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            if (mediaPlayer != null) {
                mediaPlayer.setAudioAttributes(audioAttributes);
            }
        }
    }

    /**
     * Playback starts asynchronously: onPrepared calls start, while onError and onCompletion
     * restore the play icon. Any exception here is logged and restores the play icon too.
     */
    private final void playLocalTrack(Uri file) {

        Log.d("MediaPlayerReceiver", "playLocalTrack()");
        try {
            // Reset returns the player to the idle state that setDataSource requires.
            stopAndResetPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(context, file);
            }
            if (mediaPlayer != null) {
                mediaPlayer.setOnPreparedListener(this);
            }

            if (mediaPlayer != null) {
                mediaPlayer.setOnErrorListener(this);
            }
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(this);
            }
            if (mediaPlayer != null) {
                // Returns immediately; playback begins in onPrepared once preparation finishes.
                mediaPlayer.prepareAsync();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showPlayImage();
        }
    }

    private final void togglePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            // Compares the saved widget ringtone with this broadcast's URI, case-sensitively. A
            // match means the button of the ringtone already playing was pressed, so playback
            // stops.
            Uri currentRingtone = AppPrefs.accessor.getWidgetRingtone(context);
            String currentRingtoneString = currentRingtone != null ? currentRingtone.toString() : null;
            if (StringsKt.equals(currentRingtoneString, ringtoneUri, false)) {
                showPlayImage();
                stopAndResetPlayer();
                // Releasing leaves mediaPlayer null, so the next press takes the not-playing
                // branch and starts over.
                releasePlayer();

            } else {

                // Another ringtone was playing, possibly on a different widget, so every widget
                // goes back to the play icon first. This widget's stop icon is set afterwards so
                // that it is not overwritten.
                showPlayImageOnAllWidgets();
                if (ringtoneUri != null) {
                    showStopImage();
                    // resetPlayer releases and recreates the player, so the reset inside
                    // playLocalTrack runs on a fresh instance.
                    resetPlayer();
                    //start new widget track
                    playLocalTrack(Uri.parse(ringtoneUri));
                    //save new track uri
                    AppPrefs.accessor.setWidgetRingtone(Uri.parse(ringtoneUri), context);
                }
            }

        } else if (ringtoneUri != null) {

            // Nothing is playing, so this ringtone starts. A null URI, which comes from a
            // broadcast without extras, does nothing.
            showStopImage();
            resetPlayer();
            //start new widget track
            playLocalTrack(Uri.parse(ringtoneUri));
            //save new track uri
            AppPrefs.accessor.setWidgetRingtone(Uri.parse(ringtoneUri), context);
        }
    }

    /**
     * Leaves the static field null in every case, which togglePlayback treats as stopped.
     */
    private final void releasePlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        mediaPlayer = null;
    }


    /**
     * Use when playing a new track and we have to reset all widgets to play image.
     */
    private final void showPlayImageOnAllWidgets() {

        Log.d("MediaPlayerReceiver", "Set all widgets to play image");

        String packageName = context != null ? context.getPackageName() : null;
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.layout_widget);
        remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.btn_ringtone_play);
        // Updating by ComponentName applies the play icon to every RingtoneWidgetProvider widget,
        // unlike showPlayImage, which targets only widgetId.
        ComponentName componentName = new ComponentName(context, RingtoneWidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }

    private final void showPlayImage() {

        Log.d("MediaPlayerReceiver", "Set play image for widget ID " + widgetId);

        String packageName = context != null ? context.getPackageName() : null;
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.layout_widget);
        remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.btn_ringtone_play);
        // Only the widget that sent the broadcast is updated.
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
    }

    private final void showStopImage() {

        Log.d("MediaPlayerReceiver", "Set stop image for widget ID " + widgetId);

        String packageName = context != null ? context.getPackageName() : null;
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.layout_widget);
        remoteViews.setImageViewResource(R.id.btn_play_pause, R.drawable.btn_ringtone_stop);
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
    }

    private final void stopAndResetPlayer() {

        // stop is called only while playing; reset alone then returns the player to idle.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The icon is reset first; the player is then stopped, reset and released, leaving the
        // static field null.
        showPlayImage();
        stopAndResetPlayer();
        releasePlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("MediaPlayerReceiver", "onError()");

        // The message is built from what (the error kind) and, from Jelly Bean MR1 on, from extra
        // (the detail). Unmatched codes add nothing, so MEDIA_ERROR_SERVER_DIED with
        // MEDIA_ERROR_IO gives "Media server died: i/o error".
        String message = "";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                message = message + "" + "Unknown error in media player";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                message = message + "" + "Media server died";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    message = message + ": unsupported playback";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    message = message + ": malformed stream";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    message = message + ": i/o error";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    message = message + ": timed out";
                    break;
                case MediaPlayer.MEDIA_ERROR_SYSTEM:
                    message = message + ": low-level system error";
            }
        }

        Log.e("MediaPlayerReceiver", message);
        showPlayImage();
        // Returning false makes MediaPlayer also call onCompletion, which resets and releases the
        // player.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("MediaPlayerReceiver", "onPrepared()");
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("MediaPlayerReceiver", "onReceive");

        this.context = context;

        Bundle extras = intent != null ? intent.getExtras() : null;
        this.widgetId = extras != null ? extras.getInt("appWidgetId", 0) : 0;
        this.ringtoneUri = extras != null ? extras.getString("extraRingtoneUri", "") : null;

        Log.d("MediaPlayerReceiver", "widget ID is: " + this.widgetId);
        Log.d("MediaPlayerReceiver", "EXTRA_RINGTONE_URI: " + this.ringtoneUri);


        // The action string picks the mode; any other action does nothing beyond storing the
        // fields.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "actionPlay")) {
            togglePlayback();
        } else if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "actionPlayTimer")) {
            // Unlike actionPlay, a playing ringtone is always stopped and the new one started,
            // even when it is the same ringtone, and the saved widget ringtone is not updated.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                showPlayImageOnAllWidgets();
                stopAndResetPlayer();
                releasePlayer();
            }
            resetPlayer();
            //start new widget track
            String tempUri = intent != null ? intent.getStringExtra("extraRingtoneUri") : null;

            // The URI is read from the intent again. With no URI the player stays freshly reset
            // and idle, and nothing plays.
            Uri playUri = tempUri != null ? Uri.parse(tempUri) : null;
            if (playUri != null) {
                playLocalTrack(playUri);
            }
        }
    }
}
