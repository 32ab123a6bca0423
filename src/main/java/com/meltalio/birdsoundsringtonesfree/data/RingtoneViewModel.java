/*
 * Gives screens LiveData views of the ringtone table and remembers the ringtone and list position
 * the user selected. The database is fetched once in the constructor. Each getter asks it for the
 * DAO and returns a new LiveData query, so every call needs its own observer. The selection fields
 * are plain state with no link to the database.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public final class RingtoneViewModel extends AndroidViewModel {

    public RingtoneViewModel(@NonNull Application application) {
        super(application);
        database = RingtonesDB.Companion.getDatabase(application);
    }

    private RingtonesDB database;

    public LiveData<List<Ringtone>> getAllRingtones() {
        // Returns null instead of throwing when the database or DAO is null, so callers must check
        // before observing.
        RingtoneDao dao = database != null ? database.ringtoneDao() : null;
        return dao != null ? dao.getAll() : null;
    }

    public LiveData<Integer> getDownloadedCount() {
        RingtoneDao dao = database != null ? database.ringtoneDao() : null;
        return dao != null ? dao.countDownloaded() : null;
    }

    public LiveData<List<Ringtone>> getDownloadedRingtones() {
        RingtoneDao dao = database != null ? database.ringtoneDao() : null;
        return dao != null ? dao.getDownloaded() : null;
    }

    public LiveData<List<Ringtone>> getFavoriteRingtones() {
        RingtoneDao dao = database != null ? database.ringtoneDao() : null;
        return dao != null ? dao.getFavorites() : null;
    }

    /**
     * Starts null, while selectedPosition starts at 0. Nothing keeps the two in sync; each setter
     * changes only its own field.
     */
    private Ringtone selectedRingtone;

    public Ringtone getSelectedRingtone() {
        return selectedRingtone;
    }

    private int selectedPosition;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedRingtone(Ringtone selectedRingtone) {
        this.selectedRingtone = selectedRingtone;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

}
