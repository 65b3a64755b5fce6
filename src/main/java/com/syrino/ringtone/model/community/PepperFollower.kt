/*
 * Describes one follower of this author as Gson reads it, with name, avatar, link time and a
 * followed flag.
 */
package com.syrino.ringtone.model.community

import com.google.gson.annotations.SerializedName

/**
 * followed and createdAt are var, so a list can update them in place without a copy.
 */
data class PepperFollower (
    //粉丝ID
    @SerializedName("followerId")
    val id:Long,
    //粉丝姓名
    @SerializedName("followerName")
    val name:String,
    //是否关注
    @SerializedName("followed")
    var followed: Boolean,
    //粉丝头像
    @SerializedName("followerAvatar")
    val followerAvatar:String,
    //粉丝关联本作者生成时间
    @SerializedName("createdAt")
    var createdAt: Long)
