/*
 * Recommendation log fields stored under short JSON keys such as act, ch and ts.
 */
package com.syrino.ringtone.model.log

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * When written through BackendLog.toJson, action and channel become id strings, so Action.SHARE
 * appears as "3".
 */
data class RecommendPoints(
        @SerializedName("act")
        val action: Action,
        @SerializedName("ch")
        val channel: Channel,
        @SerializedName("ts")
        val timestamp: Long,
        @SerializedName("m")
        val matchType: String,
        @SerializedName("b")
        val bucket: Long,
        @SerializedName("st")
        val stayTime: Long,
        @SerializedName("rk")
        val rank: Long,
        @SerializedName("algo")
        val algorithm: String
): Serializable
