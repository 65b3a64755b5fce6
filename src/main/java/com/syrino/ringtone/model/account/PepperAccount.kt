package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Java-serializable. The JSON key id maps to accountId, and mobilePhone maps to phoneNumber.
 * birthday and gender stay raw strings, not dates or enums.
 */
data class PepperAccount(
    @SerializedName("id")
    val accountId: Long,
    @SerializedName("mobilePhone")
    val phoneNumber: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("createdAt")
    val createdAt: Long,
    @SerializedName("updatedAt")
    val updatedAt: Long,
    @SerializedName("birthday")
    val birthday: String,
    @SerializedName("gender")
    val gender: String,
    @SerializedName("pendantUrl")
    val pendantUrl: String,
    @SerializedName("bgUrl")
    val bgUrl: String
) : Serializable
