/*
 * Declares the social endpoints: the launch screen, following and unfollowing, followed and
 * follower lists, sending messages, fetching them, marking them read, reporting comments and
 * checking follow state. Every call except getLaunchScreen sends the X-Pepper-Authorization
 * header, and every call except isFollowed lives under the pepperCommunity path. The follow lists
 * page with start and end query values instead of the offset and limit used elsewhere.
 * sendMessage, the four read markers and reportComment declare no return type, so Retrofit drops
 * their bodies and callers learn of failure only through a thrown exception.
 */
package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.base.BaseResponse
import com.syrino.ringtone.model.community.PepperFollowEx
import com.syrino.ringtone.model.community.PepperFollowedEx
import com.syrino.ringtone.model.community.PepperFollowerEx
import com.syrino.ringtone.model.community.PepperMessageEx
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each read marker carries a different id. readCommentLike takes a comment-like id,
 * readWorkCollect takes a work id plus collectorId, and the two comment markers take a comment id.
 * Each message kind therefore has to be cleared through its own method. sendMessage passes mode as
 * a Long and always sends every field, including the work name and comment content.
 */
interface CommunityApi {

    /**
     * Needs no authorization and returns a list of raw string maps, one per entry, whose keys are
     * whatever the server sends.
     */
    @GET("pepperCommunity/getLaunchScreen")
    suspend fun getLaunchScreen(): List<Map<String, String>>

    //关注个人
    @FormUrlEncoded
    @POST("pepperCommunity/followAccount")
    suspend fun followAccount(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("followedId")
        followedId: Long
    ): PepperFollowEx

    //取消关注个人
    @FormUrlEncoded
    @POST("pepperCommunity/unfollowAccount")
    suspend fun unfollowAccount(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("followedId")
        followedId: Long
    ): PepperFollowEx

    //获得用户关注(全部)
    // 两个都是分页 先调用个人 然后再调用关注以及粉丝
    @GET("pepperCommunity/getFollowed")
    suspend fun getFollowed(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("accountId")
        accountId: Long,
        @Query("start")
        start: Long,
        @Query("end")
        end: Long
    ): PepperFollowedEx

    //获得粉丝(全部)
    @GET("pepperCommunity/getFollower")
    suspend fun getFollower(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("accountId")
        accountId: Long,
        @Query("start")
        start: Long,
        @Query("end")
        end: Long
    ): PepperFollowerEx

    /* 系统消息，点赞消息，评价消息，评论消息，上传消息 */
    //0个人点赞  1 作品点赞  2 评论点评  3 评论他人评论 4 上传成功
    @FormUrlEncoded
    @POST("pepperCommunity/sendMessage")
    suspend fun sendMessage(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperCommentId")
        commentId: Long,
        @Field("pepperWorkId")
        workId: Long,
        @Field("authorName")
        authorName: String,
        @Field("mode")
        mode: Long,
        @Field("pepperWorkName")
        pepperWorkName: String,
        @Field("pepperCommentContent")
        pepperCommentContent: String
    )

    //获得消息
    @GET("pepperCommunity/getMessage")
    suspend fun getMessage(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("accountId")
        accountId: Long
    ): PepperMessageEx

    //修改消息已读（评论评论）
    @FormUrlEncoded
    @POST("pepperCommunity/readCommentComment")
    suspend fun readCommentComment(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperCommentId")
        commentId: Long
    )

    //修改消息已读（评论作品）
    @FormUrlEncoded
    @POST("pepperCommunity/readWorkComment")
    suspend fun readWorkComment(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperCommentId")
        commentId: Long
    )

    //修改消息已读（评论点赞）
    @FormUrlEncoded
    @POST("pepperCommunity/readCommentLike")
    suspend fun readCommentLike(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperCommentLikeId")
        commentLikeId: Long
    )

    //修改消息已读（作品收藏）
    @FormUrlEncoded
    @POST("pepperCommunity/readWorkCollect")
    suspend fun readWorkCollect(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperWorkId")
        pepperWorkId: Long,
        @Field("collectorId")
        collectorId: Long
    )

    //举报评论
    @FormUrlEncoded
    @POST("pepperCommunity/reportComment")
    suspend fun reportComment(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperCommentId")
        commentId: Long,
        @Field("pepperWorkId")
        workId: Long
    )
    
    
    /**
     * Unlike the other community calls, this one uses the app/user prefix and sends userId as a
     * query value. It wraps its answer as a Map<String, Boolean> inside BaseResponse, so the
     * caller reads the flag by key from that map.
     */
    @GET("app/user/community/isFollowed")
    suspend fun isFollowed(
            @Header("X-Pepper-Authorization")
            authorization: String,
            @Query("userId")
            userId: Long
    ):BaseResponse<Map<String,Boolean>>
}
