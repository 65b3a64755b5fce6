/*
 * Wraps the list of PepperFollowed rows under the JSON key pepperFollowed.
 */
package com.syrino.ringtone.model.community

import com.google.gson.annotations.SerializedName

data class PepperFollowedEx(
    @SerializedName("pepperFollowed")
    val followed: List<PepperFollowed>)
