/*
 * Describes one followed account as Gson reads it.
 */
package com.syrino.ringtone.model.community

import com.google.gson.annotations.SerializedName

/**
 * createdAt and followed are var, so they can change after parsing; followed has no annotation and
 * is matched by its own name.
 */
data class PepperFollowed(
    //关注id
    @SerializedName("followedId")
    val id:Long,
    //关注名字
    @SerializedName("followedName")
    val name: String,
    //关注头像
    @SerializedName("followedAvatar")
    val avatar: String,
    //关注生成时间
    @SerializedName("createdAt")
    var createdAt: Long,
    //是否关注
    var followed: Boolean)
