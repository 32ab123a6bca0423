/*
 * Models one ringtone both as a row of the Room table "ringtones" and as a Parcelable, so the DAO
 * can load it, Android components can pass it around, and callers can turn it into ContentValues.
 * The file name, category and length are fixed at construction. The file-system location, download
 * id and the rewarded, favorite and downloaded flags change through setters. The id stays outside
 * the constructor: the DAO sets it after building each row, and parcelling writes it last so the
 * Parcel constructor can read it after delegating. Equality and hashing cover every field except
 * the id.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.meltalio.birdsoundsringtonesfree.adapter.RingtoneAdapter.Item;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Room maps each field below to a column of the same name, giving the eleven columns that the DAO
 * binds by position.
 */
@Entity(tableName = "ringtones")
public final class Ringtone extends Item implements Parcelable {

    /**
     * The DAO calls this with cursor values and the Parcel constructor with parcel values.
     * downloadId may be null, and nothing here checks the three flags against each other.
     */
    public Ringtone(
            @NonNull String fileName,
            @NonNull String categoryName,
            int categoryIndex,
            String locationOriginal,
            String locationFileSystem,
            Long downloadId,
            boolean isRewarded,
            boolean isFavorite,
            boolean isDownloaded,
            int length
    ) {
        this.fileName = fileName;
        this.categoryName = categoryName;
        this.categoryIndex = categoryIndex;
        this.locationOriginal = locationOriginal;
        this.locationFilesystem = locationFileSystem;
        this.downloadId = downloadId;
        this.isRewarded = isRewarded;
        this.isFavorite = isFavorite;
        this.isDownloaded = isDownloaded;
        this.length = length;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Changing one method without the
     * other shifts every later value.
     */
    public Ringtone(Parcel in) {
        // String.valueOf turns a null read into the text "null", so fileName and categoryName
        // never receive null from a parcel.
        this(
            String.valueOf(in.readString()),
            String.valueOf(in.readString()),
            in.readInt(),
            in.readString(),
            in.readString(),
            // -1 was written for a missing download id
            java.util.Optional.of(in.readLong()).filter(value -> value != -1).orElse(null),
            in.readByte() != 0,
            in.readByte() != 0,
            in.readByte() != 0,
            in.readInt()
        );
        // The id is written last, so it is read only after this(...) has consumed the other ten
        // values. this(...) must come first, so the id cannot be passed to it here.
        id = in.readInt();
    }

    /**
     * Zero means not yet stored. The DAO's insert binds it through nullif(?, 0), so SQLite picks
     * the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    @NonNull
    private final String fileName;
    @NonNull
    private final String categoryName;
    private final int categoryIndex;
    private final String locationOriginal;
    /**
     * The setters below change only this object. The DAO's update writes these values back to the
     * row with the same id.
     */
    private String locationFilesystem;
    private Long downloadId;
    private boolean isRewarded;
    private boolean isFavorite;
    private boolean isDownloaded;
    private final int length;

    @NonNull
    public String getFileName() {
        return fileName;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    @NonNull
    public String getCategoryName() {
        return categoryName;
    }

    public String getLocationOriginal() {
        return locationOriginal;
    }

    public String getLocationFilesystem() {
        return locationFilesystem;
    }

    public void setLocationFilesystem(String locationFileSystem) {
        this.locationFilesystem = locationFileSystem;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public boolean isRewarded() {
        return isRewarded;
    }

    public void setRewarded(boolean rewarded) {
        isRewarded = rewarded;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public int getLength() {
        return length;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Null location and download-id values are left out of the map rather than put as null, and
     * the id is never included. For example, a ringtone with both locations set but no download id
     * yields nine keys.
     */
    public ContentValues toContentValues() {
        final var values = new ContentValues();
        values.put("fileName", fileName);
        values.put("categoryName", categoryName);
        values.put("categoryIndex", categoryIndex);
        if (locationOriginal != null) {
            values.put("locationOriginal", locationOriginal);
        }
        if (locationFilesystem != null) {
            values.put("locationFilesystem", locationFilesystem);
        }
        if (downloadId != null) {
            values.put("downloadId", downloadId);
        }
        values.put("isRewarded", isRewarded);
        values.put("isFavorite", isFavorite);
        values.put("isDownloaded", isDownloaded);
        values.put("length", length);
        return values;
    }

    /**
     * Builds the same map as toContentValues without the length key. With all three nullable
     * values null, it holds six keys.
     */
    public ContentValues toContentValuesWithoutLength() {
        final var values = new ContentValues();
        values.put("fileName", fileName);
        values.put("categoryName", categoryName);
        values.put("categoryIndex", categoryIndex);
        if (locationOriginal != null) {
            values.put("locationOriginal", locationOriginal);
        }
        if (locationFilesystem != null) {
            values.put("locationFilesystem", locationFilesystem);
        }
        if (downloadId != null) {
            values.put("downloadId", downloadId);
        }
        values.put("isRewarded", isRewarded);
        values.put("isFavorite", isFavorite);
        values.put("isDownloaded", isDownloaded);
        return values;
    }

    /**
     * Android finds the public static field named CREATOR to rebuild instances. The null argument
     * only selects the public constructor.
     */
    public static final RingtoneCreator CREATOR = new RingtoneCreator(null);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileName);
        dest.writeString(this.categoryName);
        dest.writeInt(this.categoryIndex);
        dest.writeString(this.locationOriginal);
        dest.writeString(this.locationFilesystem);
        // -1 stands for a missing download id
        dest.writeLong(this.downloadId != null ? this.downloadId : -1);
        // Each flag takes one byte, 1 or 0. On reading, any nonzero byte counts as true.
        dest.writeByte((byte) (this.isRewarded ? 1 : 0));
        dest.writeByte((byte) (this.isFavorite ? 1 : 0));
        dest.writeByte((byte) (this.isDownloaded ? 1 : 0));
        dest.writeInt(this.length);
        // The id goes last to match its read after the delegating constructor.
        dest.writeInt(this.id);
    }

    @Override
    public int describeContents() {
        // Zero means the flattened data carries no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // The id is not compared, so the same ringtone before insertion (id 0) and after loading
        // (a stored id) counts as equal.
        if (this == o) return true;
        if (!(o instanceof Ringtone)) return false;
        Ringtone ringtone = (Ringtone) o;
        return java.util.Objects.equals(fileName, ringtone.fileName)
                && java.util.Objects.equals(categoryName, ringtone.categoryName)
                && categoryIndex == ringtone.categoryIndex
                && java.util.Objects.equals(locationOriginal, ringtone.locationOriginal)
                && java.util.Objects.equals(locationFilesystem, ringtone.locationFilesystem)
                && java.util.Objects.equals(downloadId, ringtone.downloadId)
                && isRewarded == ringtone.isRewarded && isFavorite == ringtone.isFavorite
                && isDownloaded == ringtone.isDownloaded && length == ringtone.length;
    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals, also without the id, multiplying by 31 at each step.
        // Flags add 1 or 0, so equal objects always hash equally.
        int result = fileName != null ? fileName.hashCode() : 0;
        result = 31 * result + (categoryName != null ? categoryName.hashCode() : 0);
        result = 31 * result + categoryIndex;
        result = 31 * result + (locationOriginal != null ? locationOriginal.hashCode() : 0);
        result = 31 * result + (locationFilesystem != null ? locationFilesystem.hashCode() : 0);
        result = 31 * result + (downloadId != null ? downloadId.hashCode() : 0);
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (isFavorite ? 1 : 0);
        result = 31 * result + (isDownloaded ? 1 : 0);
        result = 31 * result + length;
        return result;
    }

    @Override
    public String toString() {
        // Like equals, the id is left out of the text.
        return "Ringtone(fileName=" + fileName + ", categoryName=" + categoryName + ", categoryIndex=" + categoryIndex
                + ", locationOriginal=" + locationOriginal + ", locationFileSystem=" + locationFilesystem
                + ", downloadId=" + downloadId + ", isRewarded=" + isRewarded + ", isFavorite=" + isFavorite
                + ", isDownloaded=" + isDownloaded + ", length=" + length + ")";
    }

    /**
     * Rebuilds a Ringtone through the Parcel constructor and allocates typed arrays when a parcel
     * reads a Ringtone array.
     */
    public static final class RingtoneCreator implements Creator<Ringtone> {
        private RingtoneCreator() {
        }

        /**
         * The marker argument is ignored and only reaches the private constructor, which is why
         * CREATOR can pass null.
         */
        public RingtoneCreator(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public Ringtone createFromParcel(Parcel parcel) {
            return new Ringtone(parcel);
        }
        @Override
        public Ringtone[] newArray(int size) {
            return new Ringtone[size];
        }
    }
}
