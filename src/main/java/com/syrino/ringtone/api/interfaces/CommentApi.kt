/*
 * Declares the comment endpoints for a work: a paged list, top comments, posting, deleting, liking
 * and unliking. The two reads are GETs with no authorization header; they take the viewer's
 * accountId and the pepperWorkId as query values, and the paged list adds offset, limit and an Int
 * mode. Every change is a form-encoded POST sending X-Pepper-Authorization with accountId, the
 * work id and, where one applies, the comment id. Lists are parsed into
 * PepperCommentWithLikenessEx, posted and deleted comments into PepperCommentEx, and like toggles
 * into PepperCommentLikeEx.
 */
package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.comment.PepperCommentEx
import com.syrino.ringtone.model.comment.PepperCommentLikeEx
import com.syrino.ringtone.model.comment.PepperCommentWithLikenessEx
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Several Kotlin names differ from the wire names: workId is sent as pepperWorkId, commentId as
 * pepperCommentId and replyToId as commentReplyToId. Renaming a parameter keeps the request the
 * same, but editing an annotation string changes what the server receives. insertPepperComment
 * also sends accountName with the content.
 */
interface CommentApi {

    //获得评论
    @GET("pepperComment/getPepperCommentByPepperWorkId")
    suspend fun getPepperCommentByPepperWorkId(
            @Query("accountId")
            accountId: Long,
            @Query("offset")
            offset: Long,
            @Query("limit")
            limit: Long,
            @Query("pepperWorkId")
            workId: Long,
            @Query("mode")
            mode: Int,
    ): PepperCommentWithLikenessEx

    //获得热评
    @GET("pepperComment/getKamiComment")
    suspend fun getTopComment(
            @Query("pepperWorkId")
            workId: Long,
            @Query("accountId")
            accountId: Long,
    ): PepperCommentWithLikenessEx

    //发布评论 replyToId=0则为评论作品  否则为评论其他评论
    @FormUrlEncoded
    @POST("pepperComment/insertPepperComment")
    suspend fun insertPepperComment(
            @Header("X-Pepper-Authorization")
            authorization: String,
            @Field("accountId")
            accountId: Long,
            @Field("commentReplyToId")
            replyToId: Long,
            @Field("content")
            content: String,
            @Field("pepperWorkId")
            workId: Long,
            @Field("accountName")
            accountName:String
    ): PepperCommentEx


    //删除评论
    @FormUrlEncoded
    @POST("pepperComment/deletePepperComment")
    suspend fun deletePepperComment(
            @Header("X-Pepper-Authorization")
            authorization: String,
            @Field("accountId")
            accountId: Long,
            @Field("pepperCommentId")
            commentId: Long,
            @Field("pepperWorkId")
            workId: Long,
    ): PepperCommentEx

    //点赞评论
    @FormUrlEncoded
    @POST("pepperComment/likePepperCommentByPepperCommentId")
    suspend fun likePepperCommentByPepperCommentId(
            @Header("X-Pepper-Authorization")
            authorization: String,
            @Field("accountId")
            accountId: Long,
            @Field("pepperCommentId")
            commentId: Long,
            @Field("pepperWorkId")
            workId: Long,
    ): PepperCommentLikeEx

    //取消点赞
    @FormUrlEncoded
    @POST("pepperComment/unLikePepperCommentByPepperCommentId")
    suspend fun unLikePepperCommentByPepperCommentId(
            @Header("X-Pepper-Authorization")
            authorization: String,
            @Field("accountId")
            accountId: Long,
            @Field("pepperCommentId")
            commentId: Long,
            @Field("pepperWorkId")
            workId: Long,
    ): PepperCommentLikeEx
}
