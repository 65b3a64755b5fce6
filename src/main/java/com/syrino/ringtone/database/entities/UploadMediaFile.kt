/*
 * A media file record that Room stores in extracted_audio keyed by uri, and that moves between
 * Android components as a Parcelable written and read field by field in one fixed order.
 */
package com.syrino.ringtone.database.entities

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.syrino.ringtone.module.upload.view.PickFileType

@Entity(tableName = "extracted_audio")
data class UploadMediaFile(
    @PrimaryKey
    var uri: Uri,
    var name: String,
    var author: String,
    var duration: Int,
    var size: Int,
    var type: PickFileType = PickFileType.AUDIO,
    var checked : Boolean = false,
    var style : String = "",
    var tags : List<String> = mutableListOf(),
    @ColumnInfo(name = "cover_uri")
    var coverUri : Uri?
) : Parcelable {
    /**
     * Reads the fields back in the order writeToParcel wrote them; each !! throws if a non-null
     * value comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(UploadMediaFile::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        PickFileType.valueOf(parcel.readString()!!),
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.createStringArrayList()!!,
        parcel.readParcelable(UploadMediaFile::class.java.classLoader)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeString(name)
        parcel.writeString(author)
        parcel.writeInt(duration)
        parcel.writeInt(size)
        // The enum is written as its name and read back through valueOf, so renaming a
        // PickFileType constant breaks parcels written before the rename.
        parcel.writeString(type.name)
        // Written as 1 or 0; the reader takes any non-zero value as true.
        parcel.writeInt(if(checked) 1 else 0)
        parcel.writeString(style)
        parcel.writeStringList(tags)
        // coverUri may be null, so the reader takes it back without a !!.
        parcel.writeParcelable(coverUri, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UploadMediaFile> {
        override fun createFromParcel(parcel: Parcel): UploadMediaFile {
            return UploadMediaFile(parcel)
        }

        override fun newArray(size: Int): Array<UploadMediaFile?> {
            return arrayOfNulls(size)
        }
    }
}
