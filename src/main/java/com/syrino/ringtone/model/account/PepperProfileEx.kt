package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName
import com.syrino.ringtone.database.entities.PepperProfile

import java.io.Serializable

//所有变量含义都在PepperProfile里面，这里单纯就是扩展一下再高一个热度的类型
data class PepperProfileEx (
    @SerializedName("pepperProfile")
    val pepperProfile: PepperProfile,

    @SerializedName("accountHot")
    val accountHeat:Long,//热度

    @SerializedName("invitationCode")
    val invitationCode: String//邀请码
):Serializable
