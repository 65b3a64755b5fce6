/*
 * Pairs one comment with a mutable like flag, read from the JSON key "like".
 */
package com.syrino.ringtone.model.comment

import com.google.gson.annotations.SerializedName

data class PepperCommentWithLikeness(
    @SerializedName("pepperComment")
    val pepperComment: PepperComment,
    @SerializedName("like")
    var like: Boolean
)
