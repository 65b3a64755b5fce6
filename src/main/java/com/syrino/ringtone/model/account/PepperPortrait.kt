/*
 * Gson-mapped account record with an id, the owning account id and a list of portrait strings.
 */
package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

data class PepperPortrait (
    @SerializedName("id")
    val id:Long,

    @SerializedName("accountId")
    val accountId:Long,

    @SerializedName("portrait")
    val portrait:List<String>
)
