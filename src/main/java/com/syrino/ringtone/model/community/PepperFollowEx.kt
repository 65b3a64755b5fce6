/*
 * Wraps one PepperFollow under the JSON key pepperFollow for Gson.
 */
package com.syrino.ringtone.model.community

import com.google.gson.annotations.SerializedName

data class PepperFollowEx(
    @SerializedName("pepperFollow")
    val follow: PepperFollow)
