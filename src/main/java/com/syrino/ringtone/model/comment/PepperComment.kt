package com.syrino.ringtone.model.comment

import com.google.gson.annotations.SerializedName

/**
 * pepper作品的评论, 有可能是引用另一个评论
 */
data class PepperComment(
    @SerializedName("id")
    val commentId: Long,
    @SerializedName("accountId")
    val accountId: Long,
    @SerializedName("accountAvatar")
    val accountAvatar: String,
    @SerializedName("pendantUrl")
    val pendantUrl: String,
    @SerializedName("pepperWorkId")
    val workId: Long,
    @SerializedName("commentReplyToId")
    val replyToId: Long,
    @SerializedName("content")
    val content: String,
    @SerializedName("likeCount")
    var likeCount: Long,
    @SerializedName("createdAt")
    val createdAt: Long,
    @SerializedName("updatedAt")
    val updatedAt: Long,
    @SerializedName("deleted")
    val deleted: Boolean,
    @SerializedName("pepperWorkName")
    val workName: String,
    @SerializedName("accountName")
    val accountName: String,
    @SerializedName("commentReplyTo")
    val replyToComment: PepperComment?
)
