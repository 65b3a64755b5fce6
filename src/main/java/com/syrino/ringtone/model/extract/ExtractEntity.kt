/*
 * Parsed extraction entry holding a name, a URL, an optional picture list, a cover and an integer
 * method.
 */
package com.syrino.ringtone.model.extract

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Only pics is nullable, and Serializable is required because ExtractResult, itself Serializable,
 * embeds this object.
 */
data class ExtractEntity(
    @SerializedName("voidename")
    val videoName: String,
    @SerializedName("voideurl")
    val url: String,
    @SerializedName("pics")
    val pics: List<String>?,
    @SerializedName("photo")
    val videoCover: String,
    @SerializedName("method")
    val method: Int
): Serializable
