/*
 * A user profile that Gson reads from JSON by the SerializedName keys and Room stores as a row of
 * accounts, so one class serves both network and database.
 */
package com.syrino.ringtone.database.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.syrino.ringtone.model.account.PepperAccount
import java.io.Serializable

/**
 * profileId is the key, the account object's fields are flattened into extra columns of the same
 * row, and Serializable lets the whole profile go into a Bundle.
 */
@Entity(tableName = "accounts")
data class PepperProfile(
    @SerializedName("id")
    @PrimaryKey
    val profileId : Long,

    @SerializedName("accountId")
    val accountId : Long,

    @SerializedName("signature")
    val signature : String,

    @SerializedName("createdAt")
    val createdAt : Long,

    @SerializedName("updatedAt")
    val updatedAt : Long,

    @SerializedName("followerCount")
    var followerCount : Long,

    @SerializedName("followedCount")
    var followedCount : Long,

    @SerializedName("account")
    @Embedded
    val account : PepperAccount,

    @SerializedName("personalityCode")
    val personalityCode : String,

    @SerializedName("levelName")
    val levelName : String,

    @SerializedName("producerLevelName")
    val producerLevelName : String
) : Serializable
