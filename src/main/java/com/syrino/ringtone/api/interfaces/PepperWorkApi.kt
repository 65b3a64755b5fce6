/*
 * Declares the endpoints for works: tag and style catalogs, lookup by id, per-account, collected
 * and downloaded lists, name search, upload tokens, recommendations, cold start, collecting,
 * download, play and delete actions, banners and hot search words. All paths are relative to the
 * base URL. Paged lists take offset and limit, and most of them return PepperWorkEx. Writes are
 * form-encoded POSTs that carry accountId and pepperWorkId, with playPepperWork adding an Int
 * type.
 */
package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.auth.StsToken
import com.syrino.ringtone.model.banner.BannerList
import com.syrino.ringtone.model.work.AccountPepperCollectionEx
import com.syrino.ringtone.model.work.PepperWorkEx
import com.syrino.ringtone.model.work.PepperWorkRes
import com.syrino.ringtone.model.work.RecommendPepperWorkEx
import com.syrino.ringtone.model.work.WorkCollected
import com.syrino.ringtone.module.discovery.TabTag
import com.syrino.ringtone.module.search.HotSearchWord
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface PepperWorkApi {

    //获得作品所放置的文件夹（对应作品笼统的分类）
    @GET("pepperWork/getSubTags")
    suspend fun getSubTags(): Map<String, List<Map<String, String>>>

    //获得作品全部风格(最新)
    @GET("pepperWork/getStyle")
    suspend fun getStyle(): List<TabTag>

    //获得作品所放置的风格（对应风格 传入上一个返回的key得到）
    @GET("pepperWork/getSubTagsByStyle")
    suspend fun getSubTagStyle(
        @Query("style")
        style: String
    ): List<Map<String, String>>

    //获取热搜音乐
    @GET("pepperWork/getHotSearchMusic")
    suspend fun getHotSearchMusic(): PepperWorkEx

    /** 利用作品id获得作品 */
    //仅获得封面等一些不耗流量的文件
    @GET("pepperWork/findPepperWorkByPepperWorkId")
    suspend fun findPepperWorkByPepperWorkId(
        @Query("pepperWorkId")
        pepperWorkId: Long
    ): PepperWorkRes

    //获得该用户的作品(分页)
    @GET("pepperWork/findPepperWorkByAccountId")
    suspend fun findPepperWorkByAccountId(
        @Query("accountId")
        accountId: Long,
        @Query("offset")
        offset: Long,
        @Query("limit")
        limit: Long,
    ): PepperWorkEx

    //获得该用户的收藏作品(分页)
    @GET("pepperWork/findCollectedPepperWorkByAccountId")
    suspend fun findCollectedPepperWorkByAccountId(
        @Query("accountId")
        accountId: Long,
        @Query("offset")
        offset: Long,
        @Query("limit")
        limit: Long,
    ): PepperWorkEx

    //获得该用户的下载作品(分页)
    @GET("pepperWork/findDownloadedPepperWorkByAccountId")
    suspend fun findDownloadedPepperWorkByAccountId(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("accountId")
        accountId: Long,
        @Query("offset")
        offset: Long,
        @Query("limit")
        limit: Long,
    ): PepperWorkEx


    //模糊查询作品(分页)
    @GET("pepperWork/getPepperWorkByNameLike")
    suspend fun findPepperWorkByNameLike(
        @Query("name")
        name: String,
        @Query("offset")
        offset: Long,
        @Query("limit")
        limit: Long,
    ): PepperWorkEx

    /** 上传的StsToken */
    //根据个人暂时仅用的id来查询上传的StsToken
    //name 随机   suffix 后缀
    @GET("pepperWork/getPepperWorkStsTokenByAccountId")
    suspend fun getPepperWorkStsTokenByAccountId(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("accountId")
        accountId: Long,
        @Query("size")
        size: Long,
        @Query("suffix")
        suffix: String,
        @Query("filename")
        filename: String,
        @Query("coverSuffix")
        coverSuffix: String,
    ): StsToken

    //获得主界面推荐作品
    @GET("pepperWork/findPepperWorkByRecommend")
    suspend fun findPepperWorkByRecommend(
        @Query("offset")
        offset: Long,
        @Query("limit")
        limit: Long,
        @Query("channel")
        channel: String,

        @Query("accountId")
        accountId: Long,
    ): RecommendPepperWorkEx

    //获得主界面推荐作品
    @GET("pepperWork/findPepperWorkByRecommend")
    suspend fun findPepperWorkByRecommend(
        @Query("offset")
        offset: Long,
        @Query("limit")
        limit: Long,
        @Query("channel")
        channel: String,
        @Query("policy")
        policy: String,
        @Query("accountId")
        accountId: Long,
        @Query("tag")
        tag: String,
    ): RecommendPepperWorkEx

    /**
     * This is the third overload on the same path, and Kotlin picks among the three by argument
     * list. The first overload sends neither policy nor tag, the second sends both, and this one
     * sends policy without tag. All three share offset, limit, channel and accountId, so any new
     * variant needs a parameter list that differs from these three to compile.
     */
    @GET("pepperWork/findPepperWorkByRecommend")
    suspend fun findPepperWorkByRecommend(
            @Query("offset")
            offset: Long,
            @Query("limit")
            limit: Long,
            @Query("channel")
            channel: String,
            @Query("policy")
            policy: String,
            @Query("accountId")
            accountId: Long,
    ): RecommendPepperWorkEx

    //获得冷启动作品
    @GET("pepperWork/getColdStartPepperWork")
    suspend fun getColdStartPepperWork(
            @Header("X-Pepper-Authorization")
            authorization: String,
            @Query("preferences")
            preferences: String?,
            @Query("accountId")
            accountId: Long
    ): PepperWorkEx


    //查看判断该作品是否被登录用户收藏过
    @GET("pepperWork/isPepperWorkCollected")
    suspend fun isPepperWorkCollected(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("accountId")
        accountId: Long,
        @Query("pepperWorkId")
        pepperWorkId: Long
    ): WorkCollected


    //收藏作品
    @FormUrlEncoded
    @POST("pepperWork/collectPepperWork")
    suspend fun collectPepperWork(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperWorkId")
        pepperWorkId: Long
    ): AccountPepperCollectionEx


    //取消收藏作品
    @FormUrlEncoded
    @POST("pepperWork/deleteCollectPepperWork")
    suspend fun deleteCollectPepperWork(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperWorkId")
        pepperWorkId: Long
    ): AccountPepperCollectionEx


    //下载该作品
    @FormUrlEncoded
    @POST("pepperWork/downloadPepperWork")
    suspend fun downloadPepperWork(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperWorkId")
        pepperWorkId: Long
    )


    //播放该作品
    @FormUrlEncoded
    @POST("pepperWork/playPepperWork")
    suspend fun playPepperWork(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperWorkId")
        pepperWorkId: Long,
        @Field("type")
        type: Int
    )

    //删除该用户下载作品
    @FormUrlEncoded
    @POST("pepperWork/deleteDownloadPepperWork")
    suspend fun deleteDownloadPepperWork(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperWorkId")
        pepperWorkId: Long
    )

    //删除该用户作品,和上面的删除时对于本地数据库和用户作品的不同
    @FormUrlEncoded
    @POST("pepperWork/deletePepperWorkByPepperWorkId")
    suspend fun deletePepperWorkByPepperWorkId(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("pepperWorkId")
        pepperWorkId: Long
    ): PepperWorkRes


    //-------banner-------
    //banner要放在数据获取act中获取
    @GET("pepperWork/getBanners")
    suspend fun getBanners(): BannerList

    //-------热搜-------
    @GET("pepperWork/getHotSearchWord")
    suspend fun getHotSearchWord(): List<HotSearchWord>
}
