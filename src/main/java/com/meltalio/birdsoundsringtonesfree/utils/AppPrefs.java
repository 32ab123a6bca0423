/*
 * Stores three values in the app's default SharedPreferences: a first-run flag, a user-rated flag,
 * and the widget ringtone kept as a URI string. Callers reach them through the single shared
 * accessor instance. Each getter falls back to its default when the context is null, and each
 * setter then does nothing. Writes go through apply(), so they reach disk asynchronously, while
 * later reads in the same process already see the new value.
 */
package com.meltalio.birdsoundsringtonesfree.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public final class AppPrefs {
  /**
   * The private constructor below makes this the only instance, so every caller shares the same
   * accessor.
   */
  public static final PrefsAccessor accessor = new PrefsAccessor();

  public static final class PrefsAccessor {
    private PrefsAccessor() {}
    /**
     * Returns true both for a null context and when the key was never written, so a fresh install
     * counts as a first run until setFirstRun(false, ...) is called.
     */
    public final boolean isFirstRun(Context context) {
      boolean firstRun = true;
      if (context != null) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        firstRun = prefs.getBoolean("prefFirstRun", true);
      }
      return firstRun;
    }

    public final void setFirstRun(boolean isFirstRun, Context context) {
      if (context != null) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          SharedPreferences.Editor updated = editor.putBoolean("prefFirstRun", isFirstRun);
          if (updated != null) {
            updated.apply();
          }
        }
      }

    }

    /**
     * Defaults to false, both for a null context and when the flag was never stored.
     */
    public final boolean isUserRated(Context context) {
      boolean rated = false;
      if (context != null) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        rated = prefs.getBoolean("prefUserRated", false);
      }
      return rated;
    }

    public final void setUserRated(boolean isRated, Context context) {
      if (context != null) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          SharedPreferences.Editor updated = editor.putBoolean("prefUserRated", isRated);
          if (updated != null) {
            updated.apply();
          }
        }
      }

    }

    /**
     * Returns null for a null context or when nothing is saved. Uri.parse does not validate its
     * input, so any stored string yields a Uri.
     */
    public final Uri getWidgetRingtone(Context context) {
      Uri uri = null;
      if (context != null) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("prefPlayingWidgetRingtone", null);
        if (value != null) {
          uri = Uri.parse(value);
        }
      }
      return uri;
    }

    /**
     * uri must be non-null because toString() is called on it before the write; with a null
     * context the method returns before uri is touched.
     */
    public final void setWidgetRingtone(Uri uri, Context context) {
      if (context != null) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          String value = uri.toString();
          SharedPreferences.Editor updated = editor.putString("prefPlayingWidgetRingtone", value);
          if (updated != null) {
            updated.apply();
          }
        }
      }

    }
  }

}
