package com.syrino.ringtone.database.entities

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.syrino.ringtone.model.account.PepperAccount
import java.io.Serializable

/**
 * The JSON "id" is the primary key, while accountId is a separate column. The account's fields are
 * flattened into columns of this same table.
 */
@Entity(tableName = "pepper_profile")
data class PepperProfile(
    @SerializedName("id")
    @PrimaryKey
    @ColumnInfo(name = "profile_id")
    val profileId : Long,

    @SerializedName("accountId")
    @ColumnInfo(name = "account_id")
    val accountId : Long,

    @SerializedName("signature")
    val signature : String,

    @SerializedName("createdAt")
    @ColumnInfo(name = "created_at")
    val createdAt : Long,

    @SerializedName("updatedAt")
    @ColumnInfo(name = "updated_at")
    val updatedAt : Long,

    @SerializedName("followerCount")
    @ColumnInfo(name = "follower_count")
    var followerCount : Long,

    @SerializedName("followedCount")
    @ColumnInfo(name = "followed_count")
    var followedCount : Long,

    @SerializedName("account")
    @Embedded(prefix = "nested_account_")
    val account : PepperAccount,

    @SerializedName("personalityCode")
    @ColumnInfo(name = "personality_code")
    val personalityCode : String,

    @SerializedName("levelName")
    @ColumnInfo(name = "level_name")
    val levelName : String,

    @SerializedName("producerLevelName")
    @ColumnInfo(name = "producer_level_name")
    val producerLevelName : String
) : Serializable
