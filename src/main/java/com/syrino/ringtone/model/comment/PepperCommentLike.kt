package com.syrino.ringtone.model.comment

import com.google.gson.annotations.SerializedName

/**
 * 评论点赞
 */
data class PepperCommentLike(
    @SerializedName("accountId")
    val accountId: Long,
    @SerializedName("pepperCommentId")
    val commentId: Long,
    @SerializedName("unliked")
    val unliked: Boolean,
    @SerializedName("createdAt")
    val createdAt: Long,
    @SerializedName("updatedAt")
    val updatedAt: Long,
)
