/*
 * Like BaseResponse, but with a second optional payload of type E read from the JSON key ext.
 */
package com.syrino.ringtone.model.base

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class BaseResponseExt<T, E>(
    @SerializedName("code")
    val code: Int,
    @SerializedName("msg")
    val message: String? = null,
    @SerializedName("result")
    val result: T? = null,
    @SerializedName("ext")
    val ext: E? = null
): Serializable
