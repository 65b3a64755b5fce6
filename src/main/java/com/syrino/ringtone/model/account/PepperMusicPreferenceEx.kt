/*
 * Gson wrapper holding one PepperMusicPreference under the JSON key "pepperMusicPreference".
 */
package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

data class PepperMusicPreferenceEx (
    @SerializedName("pepperMusicPreference")
    val pepperMusicPreference:PepperMusicPreference
)
