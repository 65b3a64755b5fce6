/*
 * Gson-mapped account entry; its JSON keys avatar and name fill accountAvatar and accountName,
 * while accountId and hot keep their own names.
 */
package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class HotAccount(
    @SerializedName("accountId")
    val accountId: Long,
    @SerializedName("avatar")
    val accountAvatar: String,
    @SerializedName("hot")
    val hot: Long,
    @SerializedName("name")
    val accountName: String
) : Serializable
