/*
 * Upgrades schema version 2 to 3: adds a non-null length column defaulting to 0, fills it from the
 * provider's duration array, then moves every row into the single bird-sounds category.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class Migration2To3 extends Migration {
    public Migration2To3() {
        super(2, 3);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase db) {
        // 1. adding new column
        db.execSQL("ALTER TABLE " + RingtonesDB.Companion.getTableName() + " ADD COLUMN length INTEGER NOT NULL DEFAULT 0");
        // 2. updating with proper duration value
        for (int i = 0; i <= 24; i++) {
            // Row id i+1 gets durations[i], so ids 1 through 25 are filled; for example, i = 0
            // sets the row with id 1 to 8. Rows with other ids keep the default 0.
            db.execSQL("UPDATE " + RingtonesDB.Companion.getTableName() + " SET length=" + RingtonesProvider.Companion.getDurations()[i] + " WHERE id=" + (i + 1));
        }
        // 3. setting all rows to category 1 (bird sounds)
        db.execSQL("UPDATE " + RingtonesDB.Companion.getTableName() + " SET categoryIndex=1");
        db.execSQL("UPDATE " + RingtonesDB.Companion.getTableName() + " SET categoryName='Bird Sounds Ringtones Free'");
    }
}
