/*
 * Describes an event banner with a background URL, title, subtitle and description, plus integer
 * type and contentType codes kept beside its content string; Serializable for Java object
 * serialization.
 */
package com.syrino.ringtone.model.banner

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EventBanner(
    @SerializedName("type")
    val type: Int,
    @SerializedName("content")
    val content: String,
    @SerializedName("bg")
    val bgUrl: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("subTitle")
    val subTitle: String,
    @SerializedName("contentType")
    val contentType: Int,
    @SerializedName("desc")
    val description: String
) : Serializable
