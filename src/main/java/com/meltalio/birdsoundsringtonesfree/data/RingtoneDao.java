/*
 * Declares the Room operations on the ringtones table: a batch insert, an update matched by
 * primary key, three LiveData list queries (all rows with non-rewarded first, downloaded rows,
 * favorite rows) and a LiveData count of downloaded rows.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.ArrayList;
import java.util.List;

@Dao
public interface RingtoneDao {

	@Insert
	void insert(ArrayList<Ringtone> ringtones);

	@Query("SELECT * FROM ringtones ORDER BY isRewarded ASC")
	LiveData<List<Ringtone>> getAll();

	@Query("SELECT * FROM ringtones WHERE isDownloaded = 1")
	LiveData<List<Ringtone>> getDownloaded();

	@Query("SELECT * FROM ringtones WHERE isFavorite = 1")
	LiveData<List<Ringtone>> getFavorites();

	@Update
	void update(Ringtone... ringtones);

	@Query("SELECT COUNT(*) FROM ringtones WHERE isDownloaded = 1")
	LiveData<Integer> countDownloaded();

}
