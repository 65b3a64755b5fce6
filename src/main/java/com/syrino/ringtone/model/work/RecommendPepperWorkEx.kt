/*
 * Holds a list of recommended works parsed by Gson, plus the response's hasMore flag and total
 * count.
 */
package com.syrino.ringtone.model.work

import com.google.gson.annotations.SerializedName

data class RecommendPepperWorkEx(
    @SerializedName("pepperWorks")
    val pepperWorks: List<RecommendPepperWork>,

    @SerializedName("hasMore")
    val hasMore: Boolean,

    @SerializedName("total")
    val total: Long
)
