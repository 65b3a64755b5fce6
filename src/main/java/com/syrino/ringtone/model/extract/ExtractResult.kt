/*
 * Wraps one ExtractEntity with a numeric code, message and time string.
 */
package com.syrino.ringtone.model.extract

import java.io.Serializable

data class ExtractResult(
    val code: Int,
    val msg: String,
    val time: String,
    val data: ExtractEntity
): Serializable
