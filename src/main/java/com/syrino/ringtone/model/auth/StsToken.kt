package com.syrino.ringtone.model.auth

import com.google.gson.annotations.SerializedName

/**
 * Temporary OSS credentials; expirationUTC has the form yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
data class StsToken(
    @SerializedName("endPoint")
    val endPoint: String,
    @SerializedName("expiration")
    val expirationUTC: String,
    @SerializedName("accessKeyId")
    val accessKeyId: String,
    @SerializedName("accessKeySecret")
    val accessKeySecret: String,
    @SerializedName("securityToken")
    val securityToken: String,
    @SerializedName("bucketName")
    val bucketName: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("coverKey")
    val coverKey: String?
)
