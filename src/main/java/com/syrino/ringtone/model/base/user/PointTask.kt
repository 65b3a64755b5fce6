/*
 * Gson model of one action identified by actionId, with its limit, points value, completion count,
 * remark and a completion flag.
 */
package com.syrino.ringtone.model.base.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PointTask(
    @SerializedName("actionId")
    val actionId: Int,
    @SerializedName("actionName")
    val actionName: String,
    @SerializedName("limitTimes")
    val limitTimes: String,
    @SerializedName("points")
    val points: String,
    @SerializedName("completeTimes")
    val completeTimes: String,
    @SerializedName("remark")
    val remark: String,
    @SerializedName("completeStatus")
    val completeStatus: Boolean
) : Serializable
