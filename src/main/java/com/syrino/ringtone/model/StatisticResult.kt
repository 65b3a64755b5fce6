/*
 * Gson-mapped result holding an integer code, a map of string keys to string values, and
 * UserLevelDetail under the ext key.
 */
package com.syrino.ringtone.model

import com.google.gson.annotations.SerializedName
import com.syrino.ringtone.model.base.user.UserLevelDetail

data class StatisticResult(
    @SerializedName("code")
    val code: Int,
    @SerializedName("result")
    val result: Map<String, String>,
    @SerializedName("ext")
    val ext: UserLevelDetail
)
