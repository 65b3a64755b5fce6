/*
 * Holds one work as Gson decodes it and can cross Android component boundaries as a Parcelable.
 * The parcel constructor rebuilds the object by reading values in exactly the sequence that
 * writeToParcel writes them, so the two must always change together. toPepperWork turns the record
 * into a PepperWork by copying every field and appending four more values.
 */
package com.syrino.ringtone.model.work

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Several property names differ from their JSON keys: id maps to workId, name to workName, tag to
 * tags, kamiCommentId to topCommentId and hot to heat.
 */
data class RawPepperWork(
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
    val url: String,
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
    val coverUrls: PepperWorkCoverUrls
) : Serializable, Parcelable {

    /**
     * Each list of maps is read as a map count; then, for each map, an entry count followed by
     * that many key and value string pairs.
     */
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
        PepperWorkCoverUrls.CREATOR.createFromParcel(parcel)
    )

    /**
     * The write order here is the wire format the parcel constructor depends on; inserting,
     * removing or reordering a write without matching the constructor shifts every later field.
     */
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
        // The flag is stored as 1 or 0, and the reader takes any nonzero int as true.
        parcel.writeInt(if (deleted) 1 else 0)

        // For example, subTags holding two maps, the first with one entry and the second empty,
        // writes 2, then 1, a key and its value, then 0.
        parcel.writeInt(subTags.size)
        subTags.forEach {
            parcel.writeInt(it.size)
            it.forEach { entry ->
                parcel.writeString(entry.key)
                parcel.writeString(entry.value)
            }
        }

        parcel.writeInt(styles.size)
        styles.forEach {
            parcel.writeInt(it.size)
            it.forEach { entry ->
                parcel.writeString(entry.key)
                parcel.writeString(entry.value)
            }
        }
        // The nested type serializes itself, with flags always passed as 0.
        coverUrls.writeToParcel(parcel, 0)
    }

    /**
     * Returning 0 declares that the flattened contents include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every own field is passed through unchanged in declaration order; the four trailing
     * arguments are always -1, two empty strings and -1.
     */
    fun toPepperWork(): PepperWork {
        return PepperWork(
            workId,
            accountId,
            workName,
            duration,
            commentCount,
            url,
            tags,
            topCommentId,
            createdAt,
            updatedAt,
            downloadCount,
            playCount,
            shareCount,
            totalCommentLikeCount,
            collectCount,
            heat,
            accountName,
            deleted,
            subTags,
            styles,
            coverUrls,
            -1,
            "",
            "",
            -1
        )
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
     * mechanism looks up when recreating instances.
     */
    companion object CREATOR : Parcelable.Creator<RawPepperWork> {
        override fun createFromParcel(parcel: Parcel): RawPepperWork {
            return RawPepperWork(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<RawPepperWork?> {
            return arrayOfNulls(size)
        }
    }
}
