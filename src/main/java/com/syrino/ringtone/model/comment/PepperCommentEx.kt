/*
 * Gson wrapper for a JSON object holding one comment under "pepperComment".
 */
package com.syrino.ringtone.model.comment

import com.google.gson.annotations.SerializedName

data class PepperCommentEx(
    @SerializedName("pepperComment")
    val pepperComment: PepperComment
)
