/*
 * Gson wrapper holding one PepperPortrait under the JSON key "pepperPortrait".
 */
package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

data class PepperPortraitEx (
    @SerializedName("pepperPortrait")
    val pepperPortrait:PepperPortrait
)
