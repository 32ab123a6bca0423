/*
 * Upgrades schema version 3 to 4 by emptying the ringtones table, resetting its AUTOINCREMENT
 * counter and reinserting the starter list with every column, length included.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.meltalio.birdsoundsringtonesfree.BaseApplication;

import java.util.ArrayList;

public final class Migration3To4 extends Migration {
    public Migration3To4() {
        super(3, 4);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase db) {
        db.delete(RingtonesDB.Companion.getTableName(), null, null);
        // resetting id counter of the AUTOINCREMENT key
        db.delete("sqlite_sequence", "name = '" + RingtonesDB.Companion.getTableName() + "'", null);
        RingtoneRepository repository = RingtoneRepository.Companion.getInstance();
        ArrayList<Ringtone> starterRingtones = repository.loadRingtones(BaseApplication.Companion.getContext());
        for (Ringtone ringtone: starterRingtones) {
            // toContentValues, unlike the values used in Migration1To2, includes length, because
            // the table has that column from version 3 on.
            db.insert(RingtonesDB.Companion.getTableName(), SQLiteDatabase.CONFLICT_REPLACE, ringtone.toContentValues());
        }
    }
}
