/*
 * Gson-mapped account entry from a search result, marked Serializable so it can pass through Java
 * serialization, such as in an Android Bundle.
 */
package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SearchAccount (
    @SerializedName("accountId")
    val accountId:Long,

    @SerializedName("personalityCode")
    val personalityCode:String,

    @SerializedName("accountName")
    val accountName:String,

    @SerializedName("followed")
    val followed:Boolean,

    @SerializedName("accountAvatar")
    val accountAvatar:String,

    @SerializedName("signature")
    val signature:String,

    @SerializedName("hot")
    val hot:Long
):Serializable
