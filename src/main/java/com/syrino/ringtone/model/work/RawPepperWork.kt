package com.syrino.ringtone.model.work

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

@Parcelize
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
    fun toPepperWork(): PepperWork {
        // Arguments are positional and many are Long, so reordering fields here or in PepperWork
        // would still compile but swap values. The last four are fixed values (-1, "", "", -1),
        // never taken from the JSON.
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
}
