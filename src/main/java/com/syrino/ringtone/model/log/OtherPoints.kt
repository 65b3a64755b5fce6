/*
 * Extra log data: one string written under the JSON key "key".
 */
package com.syrino.ringtone.model.log

import com.google.gson.annotations.SerializedName

data class OtherPoints(
        @SerializedName("key")
        val value: String
)
