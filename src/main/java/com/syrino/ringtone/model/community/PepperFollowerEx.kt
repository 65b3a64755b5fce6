/*
 * Wraps the list of PepperFollower rows under the JSON key pepperFollower.
 */
package com.syrino.ringtone.model.community

import com.google.gson.annotations.SerializedName

data class PepperFollowerEx (
    @SerializedName("pepperFollower")
    val follower: List<PepperFollower>)
