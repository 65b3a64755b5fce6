/*
 * Declares the account endpoints as Retrofit suspend functions. Their paths are resolved against
 * the client's base URL. Calls that read or change one account's profile, preferences, portrait,
 * avatar token or existence send the X-Pepper-Authorization header together with accountId. Tag
 * lists, hot accounts and name search send no header. Writes are form-encoded POSTs whose wire
 * names come from the @Field strings, not from the Kotlin parameter names. Each call suspends
 * until the body is converted into its declared model, and a failed HTTP call is thrown as an
 * exception.
 */
package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.account.HotAccountEx
import com.syrino.ringtone.model.account.LogOutResult
import com.syrino.ringtone.model.account.PepperMusicPreferenceEx
import com.syrino.ringtone.model.account.PepperPortraitEx
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.account.SearchAccountEx
import com.syrino.ringtone.model.auth.StsToken
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AccountApi {

    //获取全部的音乐偏好tag
    @GET("account/getMusicPreferenceTags")
    suspend fun getMusicPreferenceTags(): Map<String, String>

    //获得全部的用户像tag
    @GET("account/getPortraitTags")
    suspend fun getPortraitTags(): List<Map<String, String>>

    //找到该id是否存在
    @GET("account/findPepperProfileByAccountId")
    suspend fun findPepperProfileByAccountId(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("accountId")
        accountId: Long
    ): PepperProfileEx

    /**
     * The Kotlin parameter userName goes out as form field name, and the reply is parsed as
     * PepperProfileEx.
     */
    @FormUrlEncoded
    @POST("account/saveNameByAccountId")
    suspend fun saveNameByAccountId(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("name")
        userName: String
    ): PepperProfileEx

    /**
     * All five arguments are non-null, so every call sends name, gender, birthday, signature and
     * accountId together. An empty string still goes out as a field with no value.
     */
    @FormUrlEncoded
    @POST("account/saveAccountAndProfileDetails")
    suspend fun saveAccountAndProfileDetails(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("name")
        name: String,
        @Field("gender")
        gender: String,
        @Field("birthday")
        birthday: String,
        @Field("signature")
        signature: String,
        @Field("accountId")
        accountId: Long
    ): PepperProfileEx

    @FormUrlEncoded
    @POST("account/savePepperSignatureByAccountId")
    suspend fun savePepperSignatureByAccountId(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("signature")
        signature: String,
    ): PepperProfileEx

    /**
     * preferences is sent as one form field, so any set of tags has to be packed into a single
     * String before the call. The reply is parsed as PepperMusicPreferenceEx.
     */
    @FormUrlEncoded
    @POST("account/savePepperMusicPreferences")
    suspend fun savePepperMusicPreferences(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("preferences")
        preferences: String
    ): PepperMusicPreferenceEx

    /**
     * The Kotlin parameter is named preferences but travels as form field portrait, so renaming
     * the parameter leaves the request unchanged while editing the annotation string changes it.
     */
    @FormUrlEncoded
    @POST("account/savePepperPortrait")
    suspend fun savePepperPortrait(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
        @Field("portrait")
        preferences: String
    ): PepperPortraitEx

    @GET("account/getHotAccount")
    suspend fun getHotAccount(): HotAccountEx

    /**
     * This search sends no authorization header. It pages with offset and limit, and accountId
     * rides along as a plain query parameter.
     */
    @GET("account/findPepperProfileByNameLike")
    suspend fun findPepperProfileByNameLike(
        @Query("name")
        name: String,
        @Query("offset")
        offset: Long,
        @Query("limit")
        limit: Long,
        @Query("accountId")
        accountId: Long,
    ): SearchAccountEx


    /**
     * size and suffix are sent as query values beside accountId, and the reply is parsed as an
     * StsToken, the same type PepperWorkApi returns for work uploads.
     */
    @GET("account/getAvatarStsTokenByAccountId")
    suspend fun getAvatarStsTokenByAccountId(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("accountId")
        accountId: Long,
        @Query("size")
        size: Long,
        @Query("suffix")
        suffix: String,
    ): StsToken


    /**
     * This is a form POST carrying only accountId plus the header, and its reply is parsed as
     * LogOutResult.
     */
    @FormUrlEncoded
    @POST("account/delAccount")
    suspend fun delAccount(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("accountId")
        accountId: Long,
    ): LogOutResult
}
