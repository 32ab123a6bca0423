/*
 * Robolectric tests of the app's ringtone database. They check that a fresh file gets 25 seeded
 * rows, and only once, and that files written at versions 1 to 3 open at version 4 holding just
 * those rows. They also check the step from 2 to 3 on its own, that an unknown version leaves no
 * old rows, that a Ringtone survives a parcel, and that clearing empties the table. Old files are
 * built with raw SQL by oldFile, and every read goes through rows(). Tests that open the database
 * close it and call Host.reset before the next open.
 */
package com.meltalio.birdsoundsringtonesfree.data

import android.content.Context
import android.os.Parcel
import androidx.lifecycle.Observer
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.meltalio.birdsoundsringtonesfree.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private val databases: RingtonesDB.Companion = RingtonesDB.Companion
private val provider: RingtonesProvider.Companion = RingtonesProvider.Companion
/**
 * File names in id order; Owl is the 19th, so it is seeded as sound19.mp3.
 */
private val names = ("Mallard Hummingbird Nightjar Gull Stork Dove Hornbill Cuckoo Pheasants Loon Crane Pelican Flamingos " +
  "Woodpecker Grebe Albatross Parrot Penguin Owl Ostrich Tinamou Trogon Eagle Crow Swan").split(" ")

fun database(): RingtonesDB = databases.getDatabase(RuntimeEnvironment.getApplication())

/** The rows as the app reads them (the DAO's list), by id. */
fun rows(): List<Ringtone> {
  // Every emission is collected; after the first arrives the observer is removed and the latest
  // list seen is sorted by id.
  val seen = mutableListOf<List<Ringtone>>()
  val observer = Observer<List<Ringtone>> { seen += it }
  val all = database().ringtoneDao().getAll()
  all.observeForever(observer)
  Host.waitUntil { seen.isNotEmpty() }
  all.removeObserver(observer)
  return seen.last().sortedBy { it.id }
}

@RunWith(RobolectricTestRunner::class)
class DataTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before fun setUp() = Host.reset()

  /** The 25 seeded ringtones, ids from 1, as the app's first start leaves them. */
  private fun assertSeeded(rows: List<Ringtone>) {
    assertEquals(names, rows.map { it.fileName })
    assertEquals((1..25).toList(), rows.map { it.id })
    // Lengths follow provider.durations position by position, so the first duration belongs to id
    // 1.
    assertEquals(provider.durations.toList(), rows.map { it.length })
    assertTrue(rows.all { it.categoryIndex == 1 && it.categoryName == "Bird Sounds Ringtones Free" })
    assertTrue(rows.all { it.locationFilesystem == "sound${it.id}.mp3" && !it.isFavorite && !it.isDownloaded })
  }

  /** A file left by version [version] of the app: its table (length only in 3) holding three old favourites. */
  private fun oldFile(version: Int) {
    app.deleteDatabase("ringtones.db")
    val length = if (version == 3) ", `length` INTEGER NOT NULL DEFAULT 0" else ""
    app.openOrCreateDatabase("ringtones.db", Context.MODE_PRIVATE, null).apply {
      execSQL("CREATE TABLE `ringtones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `categoryIndex` INTEGER NOT NULL, `locationOriginal` TEXT, `locationFilesystem` TEXT, `downloadId` INTEGER, `isRewarded` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL$length)")
      // Ids 1 and 25 overlap the seeded range and 26 lies past it; all three are favourites named
      // Old, so any that survive make assertSeeded fail.
      for (id in listOf(1, 25, 26)) {
        execSQL("INSERT INTO ringtones (id, fileName, categoryName, categoryIndex, isRewarded, isFavorite, isDownloaded) VALUES ($id, 'Old', 'None', 0, 0, 1, 0)")
      }
      // Sets SQLite's user_version, which the open helper compares with the database's version to
      // pick the upgrade path.
      setVersion(version)
      close()
    }
  }

  @Test
  fun aNewDatabaseIsSeededOnceWithThe25Ringtones() {
    Host.waitUntil { rows().size == 25 }
    database().close()
    Host.reset()
    // a later start opens the same file and adds nothing
    Thread.sleep(200)
    assertSeeded(rows())
  }

  @Test
  fun olderDatabasesOpenThroughTheMigrations() {
    for (version in 1..3) {
      oldFile(version)
      assertSeeded(rows())
      assertEquals(4, database().openHelper.readableDatabase.version)
      database().close()
      Host.reset()
    }
  }

  @Test
  fun step2To3FillsTheLengthsByIdAndSetsTheCategory() {
    oldFile(2)
    // A plain framework helper at version 3 whose upgrade runs only Migration2To3, so no later
    // step or seeding touches the result; onCreate stays empty because the file already exists.
    val helper = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(app)
      .name("ringtones.db").callback(object : SupportSQLiteOpenHelper.Callback(3) {
        override fun onCreate(db: SupportSQLiteDatabase) {}
        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Migration2To3().migrate(db)
      }).build())
    val rows = helper.writableDatabase.query("SELECT id, length, categoryIndex, categoryName FROM ringtones ORDER BY id").use {
      generateSequence { if (it.moveToNext()) "${it.getInt(0)} ${it.getInt(1)} ${it.getInt(2)} ${it.getString(3)}" else null }.toList()
    }
    // Ids 1 and 25 get lengths 8 and 15, id 26 gets 0, and all three, even the one past 25, get
    // category 1 and its name.
    assertEquals(listOf("1 8 1 Bird Sounds Ringtones Free", "25 15 1 Bird Sounds Ringtones Free",
      "26 0 1 Bird Sounds Ringtones Free"), rows)
  }

  @Test
  fun aStepWithNoMigrationDropsAndRecreatesTheTable() {
    // 5 is above the database's version 4, and the test expects none of the file's rows to remain.
    oldFile(5)
    // the DAO reads the length column, which the old table lacked
    assertTrue(rows().none { it.fileName == "Old" })
  }

  @Test
  fun aRingtoneWithNoDownloadIdComesBackFromAParcelEqual() {
    val owl = Ringtone("Owl", "Birds", 1, null, "sound19.mp3", null, false, true, false, 9)
    // Rewinding to position 0 lets createFromParcel read from the start of what was written.
    val parcel = Parcel.obtain().apply { owl.writeToParcel(this, 0); setDataPosition(0) }
    assertEquals(owl, Ringtone.CREATOR.createFromParcel(parcel))
  }

  @Test
  fun clearAllTablesEmptiesTheTable() {
    Host.waitUntil { rows().size == 25 }
    // Room refuses clearAllTables on the main thread, so it runs on a separate thread that is
    // joined before reading.
    Thread { database().clearAllTables() }.apply { start(); join() }
    assertEquals(emptyList<Ringtone>(), rows())
  }
}
