/*
 * Holds one work record read from JSON, where each annotated property takes the JSON key named in
 * its annotation, plus a channel property that has no annotation and defaults to UNKNOWN. The
 * record can be passed through an Android Parcel. writeToParcel puts the fields into the parcel
 * one after another with no keys or tags. The parcel constructor reads them back in exactly the
 * same order, so the two lists must be kept in step. The nested cover URLs are written inline in
 * the middle of this sequence by PepperWorkCoverUrls.
 */
package com.syrino.ringtone.model.work

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.syrino.ringtone.model.log.Channel

import java.io.Serializable

data class PepperWork(
    @SerializedName("id")
    val workId: Long,
    @SerializedName("accountId")
    val accountId: Long,
    @SerializedName("name")
    val workName: String,
    @SerializedName("duration")
    val duration: Long,
    @SerializedName("commentCount")
    val commentCount: Long,
    @SerializedName("url")
    var url: String,
    @SerializedName("tag")
    val tags: List<String>,
    @SerializedName("kamiCommentId")
    val topCommentId: Long,
    @SerializedName("createdAt")
    val createdAt: Long,
    @SerializedName("updatedAt")
    val updatedAt: Long,
    @SerializedName("downloadCount")
    val downloadCount: Long,
    @SerializedName("playCount")
    val playCount: Long,
    @SerializedName("shareCount")
    val shareCount: Long,
    @SerializedName("totalCommentLikeCount")
    val totalCommentLikeCount: Long,
    @SerializedName("collectCount")
    val collectCount: Long,
    @SerializedName("hot")
    val heat: Long,
    @SerializedName("accountName")
    val accountName: String,
    @SerializedName("deleted")
    val deleted: Boolean,
    @SerializedName("subTags")
    val subTags: List<Map<String, String>>,
    @SerializedName("styles")
    val styles: List<Map<String, String>>,
    @SerializedName("coverUrls")
    val coverUrls: PepperWorkCoverUrls,
    @SerializedName("bucket")
    val bucket: Long,
    @SerializedName("matchType")
    val matchType: String,
    @SerializedName("alog")
    val algorithm: String,
    @SerializedName("rank")
    val rank: Long,

    var channel: Channel = Channel.UNKNOWN
) : Serializable, Parcelable {

    // Rebuilds the record by reading each value in the same order writeToParcel wrote it, so
    // reordering either side shifts every later field. The deleted flag comes back true for any
    // nonzero int. Each map list is read as a list size, then for each map an entry count followed
    // by key and value strings.
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readInt() != 0,
        (0 until parcel.readInt()).map {
            (0 until parcel.readInt()).map { parcel.readString() to parcel.readString() }.toMap()
        },
        (0 until parcel.readInt()).map {
            (0 until parcel.readInt()).map { parcel.readString() to parcel.readString() }.toMap()
        },
        PepperWorkCoverUrls.CREATOR.createFromParcel(parcel),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        Channel.valueOf(parcel.readString())
    )

    // Adding or moving a field here needs the same change at the same position in the parcel
    // constructor.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(workId)
        parcel.writeLong(accountId)
        parcel.writeString(workName)
        parcel.writeLong(duration)
        parcel.writeLong(commentCount)
        parcel.writeString(url)
        parcel.writeStringList(tags)
        parcel.writeLong(topCommentId)
        parcel.writeLong(createdAt)
        parcel.writeLong(updatedAt)
        parcel.writeLong(downloadCount)
        parcel.writeLong(playCount)
        parcel.writeLong(shareCount)
        parcel.writeLong(totalCommentLikeCount)
        parcel.writeLong(collectCount)
        parcel.writeLong(heat)
        parcel.writeString(accountName)
        // A Boolean is written as an int, 1 for true and 0 for false.
        parcel.writeInt(if (deleted) 1 else 0)

        // The list size comes first, then each map's entry count, then its keys and values in
        // turn. For example, [{"a":"b"}] is written as 1, 1, "a", "b".
        parcel.writeInt(subTags.size)
        subTags.forEach {
            parcel.writeInt(it.size)
            it.forEach { entry ->
                parcel.writeString(entry.key)
                parcel.writeString(entry.value)
            }
        }

        // Styles use the same layout as subTags.
        parcel.writeInt(styles.size)
        styles.forEach {
            parcel.writeInt(it.size)
            it.forEach { entry ->
                parcel.writeString(entry.key)
                parcel.writeString(entry.value)
            }
        }
        // The cover URLs are written inline with no type marker, which is why the constructor
        // reads them at this same position through PepperWorkCoverUrls.CREATOR.
        coverUrls.writeToParcel(parcel, 0)
        parcel.writeLong(bucket)
        parcel.writeString(matchType)
        parcel.writeString(algorithm)
        parcel.writeLong(rank)
        // The channel is stored by its enum name and read back with valueOf, which throws
        // IllegalArgumentException for a name that matches no constant.
        parcel.writeString(channel.name)
    }

    // Returns 0 because no field holds a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR makes it the static CREATOR field that the Parcelable mechanism
    // looks up to rebuild instances.
    companion object CREATOR : Parcelable.Creator<PepperWork> {
        override fun createFromParcel(parcel: Parcel): PepperWork {
            return PepperWork(parcel)
        }

        override fun newArray(size: Int): Array<PepperWork?> {
            return arrayOfNulls(size)
        }
    }
}
