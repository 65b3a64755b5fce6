/*
 * Holds one follow link between two accounts as Gson reads it, with its two timestamps and a flag
 * for an unfollowed link.
 */
package com.syrino.ringtone.model.community

import com.google.gson.annotations.SerializedName

data class PepperFollow(
    @SerializedName("followerId")
    val followerId: Long,
    @SerializedName("followedId")
    val followedId:Long,
    @SerializedName("createdAt")
    val createdAt: Long,
    @SerializedName("updatedAt")
    val updatedAt: Long,
    @SerializedName("unfollowed")
    val unfollowed: Boolean)
