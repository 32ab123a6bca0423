/*
 * Upgrades the ringtone database from schema version 1 to 2 by deleting every row of the ringtones
 * table and reinserting the starter list that the repository loads from the application context,
 * so each row is rebuilt rather than altered in place.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.meltalio.birdsoundsringtonesfree.BaseApplication;

import java.util.ArrayList;

public final class Migration1To2 extends Migration {
    public Migration1To2() {
        super(1, 2);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase db) {
        db.delete(RingtonesDB.Companion.getTableName(), null, null);

        RingtoneRepository repository = RingtoneRepository.Companion.getInstance();
        ArrayList<Ringtone> starterRingtones = repository.loadRingtones(BaseApplication.Companion.getContext());
        // trying to replace them all new
        for (Ringtone ringtone: starterRingtones) {
            // CONFLICT_REPLACE makes a row whose key already exists overwrite the old row instead
            // of failing the upgrade; these values leave out length, a column that Migration2To3
            // adds only later.
            db.insert(RingtonesDB.Companion.getTableName(), SQLiteDatabase.CONFLICT_REPLACE, ringtone.toContentValuesWithoutLength());
        }
    }
}
