/*
 * Gson model for a list of comments with like flags, read from "pepperCommentsWithLikeness", with
 * hasMore and total alongside.
 */
package com.syrino.ringtone.model.comment

import com.google.gson.annotations.SerializedName

data class PepperCommentWithLikenessEx(
    @SerializedName("pepperCommentsWithLikeness")
    val pepperCommentWithLikeness: List<PepperCommentWithLikeness>,
    @SerializedName("hasMore")
    val hasMore: Boolean,
    @SerializedName("total")
    val total: Long
)
