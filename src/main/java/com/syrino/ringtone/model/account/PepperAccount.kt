/*
 * Maps one user account from JSON through Gson SerializedName keys and to Room columns through
 * ColumnInfo names for the multiword properties; it is also Serializable.
 */
package com.syrino.ringtone.model.account

import androidx.room.ColumnInfo
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Properties without ColumnInfo, such as avatar or email, keep their own names as columns; the
 * JSON id key fills accountId.
 */
data class PepperAccount(
    @SerializedName("id")
    @ColumnInfo(name = "account_id")
    val accountId: Long,
    @SerializedName("mobilePhone")
    @ColumnInfo(name = "phone_number")
    val phoneNumber: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("createdAt")
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @SerializedName("updatedAt")
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long,
    @SerializedName("birthday")
    val birthday: String,
    @SerializedName("gender")
    val gender: String,
    @SerializedName("pendantUrl")
    @ColumnInfo(name = "pendant_url")
    val pendantUrl: String,
    @SerializedName("bgUrl")
    @ColumnInfo(name = "bg_url")
    val bgUrl: String
) : Serializable
