/*
 * Room database of Ringtone rows at schema version 4, reached through one lazily built shared
 * instance. When the database file is first created, a callback fills the table with the
 * repository's starter list on a background thread. On upgrade, the three migrations run in order,
 * and a start version they cannot bridge makes Room recreate the table destructively. The
 * Companion exposes the names and migration objects that the builder and the migrations share.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;

@Database(entities = {Ringtone.class}, version = 4, exportSchema = false)
public abstract class RingtonesDB extends RoomDatabase {

    // The shared instance, built by the first getDatabase call and reused after that.
    private static RingtonesDB instance;

    public static final Companion Companion = new Companion();

    /**
     * Static fields and methods
     */
    private static final String TAG = "RingtonesDB";
    private static final String DATABASE_NAME = "ringtones.db";
    private static final String TABLE_NAME = "ringtones";

    private static final Migration1To2 migration1To2 = new Migration1To2();
    private static final Migration2To3 migration2To3 = new Migration2To3();
    private static final Migration3To4 migration3To4 = new Migration3To4();

    public abstract RingtoneDao ringtoneDao();

    public static final class Companion {
        private Companion() {

        }

        private RingtonesDB buildDatabase(Context context) {
            Builder<RingtonesDB> builder = Room.databaseBuilder(context, RingtonesDB.class, getDatabaseName());
            builder.addCallback(new Callback() {
                @Override
                public void onCreate(@NonNull SupportSQLiteDatabase db) {
                    super.onCreate(db);

                    // The fill runs on its own thread, because Room rejects DAO calls on the main
                    // thread; until that thread finishes, a freshly created table may still be
                    // empty.
                    new Thread(new Runnable() {
                        @Override public void run() {
                            // inserting initial dictionary of ringtones in the table
                            RingtoneRepository repository = RingtoneRepository.Companion.getInstance();
                            ArrayList<Ringtone> starterRingtones = repository.loadRingtones(context);
                            RingtonesDB database = getDatabase(context);
                            if (database != null) {
                                RingtoneDao ringtoneDao = database.ringtoneDao();
                                if (ringtoneDao != null) {
                                    ringtoneDao.insert(starterRingtones);
                                }
                            }

                            Log.d(getTag(), "DB was pre-filled successfully: " + starterRingtones.size());
                        }
                    }).start();
                }
            });
            // The migrations chain 1 to 2, 2 to 3 and 3 to 4, so a version-1 install runs all
            // three in order; fallbackToDestructiveMigration covers any start version without a
            // path.
            builder.addMigrations(getMigration1To2(), getMigration2To3(), getMigration3To4());
            builder.fallbackToDestructiveMigration();
            return builder.build();
        }

        public RingtonesDB getDatabase(Context context) {
            // The context from the first call is the one captured by the prefill callback;
            // contexts passed in later calls are ignored.
            if (instance == null) {
                instance = buildDatabase(context);
            }
            return instance;
        }

        public String getDatabaseName() {
            return DATABASE_NAME;
        }

        public Migration1To2 getMigration1To2() {
            return migration1To2;
        }

        public Migration2To3 getMigration2To3() {
            return migration2To3;
        }

        public Migration3To4 getMigration3To4() {
            return migration3To4;
        }

        public String getTableName() {
            return TABLE_NAME;
        }

        public String getTag() {
            return TAG;
        }
    }
}
