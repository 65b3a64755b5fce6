/*
 * Holds one backend log event and turns it into single-line JSON whose keys come from the
 * @SerializedName tags, so platform is written as "pt".
 */
package com.syrino.ringtone.model.backendlog

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class NormalPoint(
    @SerializedName("action")
    val action: Int,
    @SerializedName("userId")
    val userId: Long,
    @SerializedName("uuid")
    val uuid: String?,
    @SerializedName("workId")
    val workId: Long,
    @SerializedName("pt")
    val platform: Int
) {
    fun toJson(): String {
        // Default Gson skips null fields, so a null uuid leaves the "uuid" key out entirely.
        val json = GsonBuilder().create().toJson(this)
        return json.replace("\n", "")
    }
}
