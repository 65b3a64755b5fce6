/*
 * Level snapshot with no @SerializedName, so JSON keys match property names.
 */
package com.syrino.ringtone.model.base.user

import java.io.Serializable

data class UserLevel(
    val level: Int,
    val levelName: String,
    val producerLevel: Int,
    val points: Int
) : Serializable
