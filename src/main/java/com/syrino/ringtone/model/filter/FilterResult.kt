/*
 * Gson model of a filter response, carrying a status, three path strings, a key, a tempo and an
 * error message.
 */
package com.syrino.ringtone.model.filter

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Each property is read from the snake_case key in its annotation, and tempo is the only numeric
 * field, parsed as a Double.
 */
data class FilterResult(
    @SerializedName("status")
    val status: String,
    @SerializedName("beats_path")
    val beatsPath: String,
    @SerializedName("minor_path")
    val minorPath: String,
    @SerializedName("major_path")
    val majorPath: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("tempo")
    val tempo: Double,
    @SerializedName("errmsg")
    val errmsg: String
): Serializable
