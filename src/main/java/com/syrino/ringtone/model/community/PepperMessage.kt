/*
 * Carries one message about a comment on a work as Gson reads it, with the sender's name, avatar
 * and pendant URL, the comment text, a read flag and two timestamps.
 */
package com.syrino.ringtone.model.community

import com.google.gson.annotations.SerializedName
import com.syrino.ringtone.module.message.view.MessageType

/**
 * type has no annotation and is a var, so it can be set after parsing; pepperCommentLikeId is the
 * only nullable field.
 */
data class PepperMessage(
    @SerializedName("accountId")
    val accountId: Long,
    @SerializedName("pepperWorkId")
    val pepperWorkId: Long,
    @SerializedName("accountName")
    val accountName: String,
    @SerializedName("pepperWorkName")
    val pepperWorkName: String,
    @SerializedName("pepperCommentId")
    val pepperCommentId: Long,
    @SerializedName("pepperCommentContent")
    val pepperCommentContent: String,
    @SerializedName("pepperCommentLikeId")
    val pepperCommentLikeId: Long?,
    @SerializedName("read")
    var read: Boolean,
    @SerializedName("createdAt")
    val createdAt: Long,
    @SerializedName("updatedAt")
    val updatedAt: Long,
    @SerializedName("accountAvatar")
    val accountAvatar:String,
    @SerializedName("pendantUrl")
    val pendantUrl: String,
    var type: MessageType
)
