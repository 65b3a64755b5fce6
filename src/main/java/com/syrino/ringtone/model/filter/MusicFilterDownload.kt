/*
 * Filter download response: @Transient keeps the ResponseBody out of Gson and Java serialization,
 * so only status and errmsg travel as JSON.
 */
package com.syrino.ringtone.model.filter

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import okhttp3.ResponseBody

data class MusicFilterDownload(
        @SerializedName("body")
        @Transient
        val body: ResponseBody,
        @SerializedName("status")
        val status: String,
        @SerializedName("errmsg")
        val errmsg: String
): Serializable
