/*
 * Holds a sign-in result mapped by Gson, which fills accountId from the JSON key "userId" and
 * reports first-sign-in and missing-details flags.
 */
package com.syrino.ringtone.model.auth

import com.google.gson.annotations.SerializedName

data class AccountToken(
        @SerializedName("userId") val accountId: Long,
        @SerializedName("token") val token: String,
        @SerializedName("firstSignIn") val firstSignIn: Boolean,
        @SerializedName("needDetails") val needDetails: Boolean
)
