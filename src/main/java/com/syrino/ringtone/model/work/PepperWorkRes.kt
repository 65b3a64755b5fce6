/*
 * Gson-mapped response wrapping a single raw work under the pepperWork key.
 */
package com.syrino.ringtone.model.work

import com.google.gson.annotations.SerializedName

data class PepperWorkRes(
    @SerializedName("pepperWork")
    val pepperWork: RawPepperWork
)
