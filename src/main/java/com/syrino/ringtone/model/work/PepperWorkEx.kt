/*
 * Gson-mapped page of raw works, with a more-pages flag and an overall total.
 */
package com.syrino.ringtone.model.work

import com.google.gson.annotations.SerializedName

data class PepperWorkEx(
    @SerializedName("pepperWorks")
    val pepperWorks: List<RawPepperWork>,
    @SerializedName("hasMore")
    val hasMore: Boolean,
    @SerializedName("total")
    val total: Long
)
