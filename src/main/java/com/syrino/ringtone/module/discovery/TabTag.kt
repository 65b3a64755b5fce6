/*
 * Holds a tab's background and two names, read by Gson from keys bg, cn and en.
 */
package com.syrino.ringtone.module.discovery

import com.google.gson.annotations.SerializedName

data class TabTag(
    @SerializedName("bg") val bgUrl: String,
    @SerializedName("cn") val cnName: String,
    @SerializedName("en") val enName: String
)
