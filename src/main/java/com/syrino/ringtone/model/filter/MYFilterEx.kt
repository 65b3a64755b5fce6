/*
 * Parent filter carrying the same en and cn name keys plus a list of MYFilter children.
 */
package com.syrino.ringtone.model.filter

import com.google.gson.annotations.SerializedName

data class MYFilterEx(
    @SerializedName("en")
    val enName: String,
    @SerializedName("cn")
    val cnName: String,
    @SerializedName("subFilters")
    val subFilters: List<MYFilter>
)
