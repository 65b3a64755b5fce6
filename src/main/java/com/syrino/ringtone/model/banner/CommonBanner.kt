/*
 * Describes a plain banner with a background image URL, title and subtitle; Serializable so it can
 * go through Java object serialization.
 */
package com.syrino.ringtone.model.banner

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CommonBanner(
    @SerializedName("bg")
    val bgUrl: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("subTitle")
    val subTitle: String
) : Serializable
