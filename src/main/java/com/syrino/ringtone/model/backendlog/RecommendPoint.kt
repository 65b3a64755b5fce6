/*
 * Carries a recommendation log event with the same fields as NormalPoint plus channel, timestamp,
 * stay time, match type, bucket, algorithm and rank, serialized to one JSON line under short keys
 * such as "ch", "ts" and "rk".
 */
package com.syrino.ringtone.model.backendlog

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class RecommendPoint(
    @SerializedName("action")
    val action: Int,
    @SerializedName("userId")
    val userId: Long,
    @SerializedName("uuid")
    val uuid: String?,
    @SerializedName("workId")
    val workId: Long,
    @SerializedName("pt")
    val platform: Int,
    @SerializedName("ch")
    val channel: Int,
    @SerializedName("ts")
    val timestamp: Long,
    @SerializedName("st")
    val stayTime: Long,
    @SerializedName("m")
    val matchType: String,
    @SerializedName("b")
    val bucket: String,
    @SerializedName("algo")
    val algo: String,
    @SerializedName("rk")
    val rank: Long
) {
    fun toJson(): String {
        // A null uuid is dropped from the output, since default Gson skips nulls.
        val json = GsonBuilder().create().toJson(this)
        return json.replace("\n", "")
    }
}
