/*
 * Analytics record of account, work and recommendation data, serialized to one JSON line.
 */
package com.syrino.ringtone.model.log

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class BackendLog(
        @SerializedName("uid")
        val accountId: Long,
        @SerializedName("iid")
        val workId: Long,
        @SerializedName("other_points")
        val otherPoints: OtherPoints? = null,
        @SerializedName("p_rec")
        val recommendPoints: RecommendPoints
) {
    /**
     * Each call builds a Gson with both adapters, so act and ch become id strings; a null
     * otherPoints is omitted by default.
     */
    fun toJson(): String {
        val json = GsonBuilder()
                .registerTypeAdapter(Action::class.java,ActionAdapter)
                .registerTypeAdapter(Channel::class.java,ChannelAdapter)
                .create().toJson(this)
        return json.replace("\n", "")
    }
}
