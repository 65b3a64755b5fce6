package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.auth.StsToken
import com.syrino.ringtone.model.base.BaseResponse
import com.syrino.ringtone.model.base.user.MusicTrace
import com.syrino.ringtone.model.base.user.PointTask
import com.syrino.ringtone.model.base.user.UserLevel
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.model.base.user.UserPendant
import com.syrino.ringtone.model.base.user.UserPrivilege
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Calls that take a user need both the X-Pepper-Authorization header and the user's id.
 */
interface UserApi {

    /**
     * The Kotlin parameter is userId, but it is sent under the query name accountId.
     */
    @GET("app/upload/img/stsToken")
    suspend fun getStsToken(
        @Query("size") size: Long,
        @Query("suffix") suffix: String,
        @Query("accountId") userId: Long
    ): BaseResponse<StsToken>

    /**
     * Sends no authorization header or user id, unlike the other user calls.
     */
    @GET("app/user/level.rights")
    suspend fun getLevelRights(): BaseResponse<List<UserPrivilege>>

    @GET("app/user/rights")
    suspend fun getAvailableRights(
        @Header("X-Pepper-Authorization") authorization: String,
        @Query("userId") userId: Long
    ): BaseResponse<List<UserPrivilege.PrivilegeDetail>>

    @GET("app/user/level.current")
    suspend fun getCurrentUserLevel(
        @Header("X-Pepper-Authorization") authorization: String,
        @Query("userId") userId: Long
    ): BaseResponse<UserLevel>

    @GET("app/user/level.current.detail")
    suspend fun getUserLevelDetail(
        @Header("X-Pepper-Authorization") authorization: String,
        @Query("userId") userId: Long
    ): BaseResponse<UserLevelDetail>

    @GET("app/user/mission.daily.log")
    suspend fun getDailyMission(
        @Header("X-Pepper-Authorization") authorization: String,
        @Query("userId") userId: Long
    ): BaseResponse<List<PointTask>>

    @GET("app/user/footmark")
    suspend fun getUserFootMark(
        @Header("X-Pepper-Authorization") authorization: String,
        @Query("userId") userId: Long
    ): BaseResponse<List<MusicTrace>>

    @GET("app/user/pendants")
    suspend fun getPendants(
        @Header("X-Pepper-Authorization") authorization: String,
        @Query("userId") userId: Long,
        @Query("pendantType") pendantType: Int
    ): BaseResponse<List<UserPendant>>

    @POST("app/user/pendant.update")
    suspend fun updatePendant(
        @Header("X-Pepper-Authorization") authorization: String,
        @Query("userId") userId: Long,
        @Query("pendantId") pendantId: Int
    ): BaseResponse<Any>

    @POST("app/user/pendant.update")
    suspend fun removePendant(
        @Header("X-Pepper-Authorization") authorization: String,
        @Query("userId") userId: Long,
        @Query("pendantId") pendantId: Int
    ): BaseResponse<Any>

    /**
     * This is the only form-encoded call here, so userId goes in the body rather than the query.
     * The response carries the level detail after the check-in.
     */
    @FormUrlEncoded
    @POST("app/user/mission.daily.signin")
    suspend fun dailyCheckIn(
        @Header("X-Pepper-Authorization") authorization: String,
        @Field("userId") userId: Long
    ): BaseResponse<UserLevelDetail>

}
