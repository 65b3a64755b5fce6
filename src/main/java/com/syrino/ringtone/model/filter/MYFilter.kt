/*
 * Gson model for one filter option with names under the en and cn keys, a hot flag and a bg
 * string.
 */
package com.syrino.ringtone.model.filter

import com.google.gson.annotations.SerializedName

data class MYFilter(
    @SerializedName("en")
    val enName: String,
    @SerializedName("cn")
    val cnName: String,
    @SerializedName("hot")
    val hot: Boolean,
    @SerializedName("bg")
    val bgUrl: String
)
