/*
 * Gson model of one entry identified by key, carrying a count, its percent as text and a unit
 * label.
 */
package com.syrino.ringtone.model.base.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MusicTrace(
    @SerializedName("key")
    val key: String,
    @SerializedName("name")
    val musicTraceTitle: String,
    @SerializedName("num")
    val musicTraceCount: Int,
    @SerializedName("percent")
    val musicTracePercent: String,
    @SerializedName("unit")
    val unit: String
): Serializable
