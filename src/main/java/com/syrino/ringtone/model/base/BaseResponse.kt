/*
 * Gson envelope holding a status code, optional msg text and an optional result payload of type T.
 */
package com.syrino.ringtone.model.base

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class BaseResponse<T>(
    @SerializedName("code")
    val code: Int,
    @SerializedName("msg")
    val message: String? = null,
    @SerializedName("result")
    val result: T? = null
): Serializable
