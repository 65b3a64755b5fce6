/*
 * Gson-mapped account record; the JSON "preferences" list is read into the portrait property.
 */
package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

data class PepperMusicPreference (
    @SerializedName("id")
    val id:Long,

    @SerializedName("accountId")
    val accountId:Long,

    @SerializedName("preferences")
    val portrait:List<String>
)
