/*
 * Gson wrapper for a JSON object holding one like under "pepperCommentLike".
 */
package com.syrino.ringtone.model.comment

import com.google.gson.annotations.SerializedName

data class PepperCommentLikeEx(
    @SerializedName("pepperCommentLike")
    val like: PepperCommentLike
)
