/*
 * Holds the single isCollected flag that Gson parses from a response.
 */
package com.syrino.ringtone.model.work

import com.google.gson.annotations.SerializedName

data class WorkCollected(
    @SerializedName("isCollected")
    val collected: Boolean
)
