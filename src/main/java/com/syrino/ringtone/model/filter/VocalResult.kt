/*
 * Gson model of an audio analysis result, mapping snake_case JSON keys such as beats_start and
 * chorus_end to camelCase properties, with status and errmsg reporting the outcome.
 */
package com.syrino.ringtone.model.filter

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every property is a val, so a result is not changed after it is built.
 */
data class VocalResult(
        @SerializedName("audio_id")
        val audioId: String,
        @SerializedName("beats_start")
        val beatsStart: Double,
        @SerializedName("bpm")
        val bpm: Double,
        @SerializedName("chorus_start")
        val chorusStart: Double,
        @SerializedName("chorus_end")
        val chorusEnd: Double,
        @SerializedName("key")
        val key: String,
        @SerializedName("status")
        val status: String,
        @SerializedName("uploaded_filename")
        val uploadedFileName: String,
        @SerializedName("vocal_path")
        val vocalPath: String,
        @SerializedName("errmsg")
        val errmsg: String
): Serializable
