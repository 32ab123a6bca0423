/*
 * Plays one sound at a time, either from a packaged asset or from a content Uri, through a single
 * MediaPlayer held by a view model. It reports each step as a Resource whose data is the track id,
 * published on a LiveData. recreatePlayer has to run before playFile or playUri, because every
 * player call is skipped while the player is null. A play call records the track, posts LOADING
 * and prepares asynchronously; the player callbacks then post PLAYING, COMPLETED or ERROR.
 * Repeating a play call with the same id and source stops playback instead.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerViewModel extends AndroidViewModel implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    
    @Nullable
    private MediaPlayer mediaPlayer;
    /**
     * Observers receive one Resource per transition, and its data is the track id concerned.
     */
    private MutableLiveData<Resource<Integer>> state = new MutableLiveData<>();
    /**
     * -1 means no track is current; every COMPLETED post checks currentTrackId > -1, so clearing
     * the id to -1 keeps a track from being reported as completed twice.
     */
    private int currentTrackId = -1;
    /**
     * Holds the asset name or Uri string of the current track; together with currentTrackId it
     * detects a repeated play request.
     */
    private String currentFilename = null;

    public PlayerViewModel(Application application) {
        super(application);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("MediaPlayer", "onError()");

        String message = "";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: message += "Media server died"; break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN: message += "Unknown error in media player"; break;
            default: break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO: message += ": i/o error"; break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED: message += ": malformed stream"; break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: message += ": unsupported playback"; break;
                case MediaPlayer.MEDIA_ERROR_SYSTEM: message += ": low-level system error"; break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT: message += ": timed out"; break;
                default: break;
            }
        }
        state.setValue(Resource.Companion.error(message, currentTrackId));
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("MediaPlayer", "onPrepared()");
        try {
            state.setValue(Resource.Companion.playing(currentTrackId));
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts COMPLETED only while a track is current, then clears it, so a later reset or release
     * posts nothing more for that track.
     */
    private void onPlaybackCompleted() {
        Log.d("MediaPlayer", "onCompletion()");
        if (currentTrackId > -1) {
            state.setValue(Resource.Companion.completed(currentTrackId));
        }
        resetState();
    }

    private void resetState() {
        currentFilename = null;
        currentTrackId = -1;
    }

    @Override
    protected void onCleared() {
        try {
            super.onCleared();
            resetPlayer();

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable public final MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public final MutableLiveData<Resource<Integer>> getState() {
        return state;
    }

    /**
     * Releases any existing player and creates a new one routed to music playback: through the
     * legacy stream type before API 21, and through AudioAttributes with media usage from API 21
     * on. releasePlayer and onCleared leave the field null, so this method has to run again before
     * the next play.
     */
    public final void recreatePlayer() {
        try {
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * When the id and filename match the current track, playback stops and the method returns, so
     * a second request for the same track acts as stop. Otherwise the previous track is reset
     * (which posts COMPLETED for it), the new track is recorded, LOADING is posted, and the asset
     * is handed to the player.
     */
    public final void playFile(@NonNull String filename, int trackId)  {
        try {
            Log.d("MediaPlayer", "playTrack()");
            // Intrinsics.areEqual compares without throwing on null, so a null currentFilename
            // simply fails to match.
            if (this.currentTrackId == trackId && Intrinsics.areEqual(this.currentFilename, filename)) {
                resetPlayer();
                return;
            }

            resetPlayer();
            this.currentTrackId = trackId;
            this.currentFilename = filename;
            // LOADING is posted before the asset is opened, so a failure below shows up as ERROR
            // right after LOADING for the same id.
            state.setValue(Resource.Companion.loading(trackId));

            Application application = getApplication();
            AssetManager assets = application.getAssets();

            AssetFileDescriptor afd = null;
            if (assets != null) {
                // openFd throws for compressed assets; that exception is caught below and
                // reported as ERROR.
                afd = assets.openFd(filename);
            }

            if (afd != null) {
                if (mediaPlayer != null) {
                    // The offset and length are needed because an asset descriptor points at a
                    // slice of the application package, not at a file of its own.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();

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
                    // The listeners are attached before prepareAsync so that preparation, error
                    // and completion callbacks reach this view model; the outcome arrives later
                    // through onPrepared or onError.
                    mediaPlayer.prepareAsync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The ERROR carries the id recorded above, so observers can mark the track that
            // failed; the message is null when the exception has none.
            state.setValue(Resource.Companion.error(e.getMessage(), currentTrackId));
        }
    }

    /**
     * Does the same as playFile for a content Uri. The Uri's string form is stored as the
     * filename, so the same stop-on-repeat check applies, and the Uri is resolved through the
     * application context.
     */
    public final void playUri(@NonNull Uri uri, int trackId) {
        try {
            Log.d("MediaPlayer", "playTrack()");
            if (currentTrackId == trackId && Intrinsics.areEqual(currentFilename, uri.toString())) {
                resetPlayer();
                return;
            }

            resetPlayer();
            currentTrackId = trackId;
            currentFilename = uri.toString();
            state.setValue(Resource.Companion.loading(trackId));

            if (mediaPlayer != null) {
                Application application = getApplication();
                mediaPlayer.setDataSource(application.getApplicationContext(), uri);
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
                mediaPlayer.prepareAsync();
            }

        } catch (Exception e) {
            e.printStackTrace();
            state.setValue(Resource.Companion.error(e.getMessage(), currentTrackId));
        }
    }

    /**
     * Stops playback if it is running, posts COMPLETED for a current track, clears the track and
     * frees the player; recreatePlayer is needed before anything can play again.
     */
    public final void releasePlayer() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (currentTrackId > -1) {
                state.setValue(Resource.Companion.completed(currentTrackId));
            }
            resetState();

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike releasePlayer, this keeps the player object and returns it to the idle state with
     * reset, so the next setDataSource can reuse it.
     */
    public final void resetPlayer() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            if (currentTrackId > -1) {
                state.setValue(Resource.Companion.completed(currentTrackId));
            }
            resetState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
