/*
 * Declares the login and authorization endpoints: SMS code sending, phone login, WeChat and QQ
 * authorization, cancelling an authorization and changing the bound phone. Most calls return a
 * BaseResponse envelope, so callers unwrap the payload from it. signInWithWeChat returns nothing.
 * The two JSON endpoints take a Map body marked @JvmSuppressWildcards, so Retrofit sees a plain
 * Map<String, Object> instead of a wildcard type it would reject.
 */
package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.auth.AccountToken
import com.syrino.ringtone.model.auth.Auth
import com.syrino.ringtone.model.auth.AuthInfo
import com.syrino.ringtone.model.base.BaseResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {


    @GET("app/user/auth/stat")
    suspend fun getThirdAuthorization(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Query("userId")
        userId: Long
    ): BaseResponse<List<Auth>>

    /**
     * authorization and userId are nullable, and Retrofit leaves out a null header and a null form
     * field. The call can therefore be made with or without them; only code is always sent.
     */
    @FormUrlEncoded
    @POST("app/user/auth/wechat")
    suspend fun getWeChatInfoByCode(
        @Header("X-Pepper-Authorization")
        authorization: String?,
        @Field("userId")
        userId: Long?,
        @Field("code")
        code: String
    ): BaseResponse<AuthInfo>

    /**
     * The map is serialized as the JSON body, so its keys are not fixed by this interface. A null
     * authorization header is left out of the request.
     */
    @Headers("Content-Type:application/json")
    @POST("app/user/auth/qq")
    suspend fun getQQInfoByAuth(
        @Header("X-Pepper-Authorization")
        authorization: String?,
        @Body
        map:Map<String,@JvmSuppressWildcards Any?>
    ): BaseResponse<AuthInfo>

    //取消第三方授权
    @FormUrlEncoded
    @POST("app/user/auth/cancel")
    suspend fun cancelAuthorization(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("userId")
        userId: Long?,
        @Field("key")
        key: String
    ): BaseResponse<Any>

    @FormUrlEncoded
    @POST("app/user/send/sms")
    suspend fun sendVerificationCode(
        @Field("phone")
        phone: String
    ): BaseResponse<Any>

    /**
     * Login takes a JSON map rather than form fields, and the AccountToken sits inside the
     * returned BaseResponse.
     */
    @Headers("Content-Type:application/json")
    @POST("app/user/login/phone")
    suspend fun signInWithVerificationCode(
        @Body
        map:Map<String,@JvmSuppressWildcards Any?>
    ): BaseResponse<AccountToken>


    /**
     * Declared without a return type, so Retrofit discards the response body and only a thrown
     * exception signals failure.
     */
    @FormUrlEncoded
    @POST("auth/signInWithWeChat")
    suspend fun signInWithWeChat(
        @Field("hasUnionId")
        hasUnionId: Boolean,
        @Field("hasCode")
        hasCode: Boolean,
        @Field("unionId")
        unionId: String,
        @Field("code")
        code: String
    )


    /**
     * The Kotlin parameter code goes out as form field smsCode, next to userId and the new phone.
     */
    @FormUrlEncoded
    @POST("app/user/phone.change")
    suspend fun changeBindingPhone(
        @Header("X-Pepper-Authorization")
        authorization: String,
        @Field("userId")
        userId: Long,
        @Field("phone")
        phone: String,
        @Field("smsCode")
        code: String
    ): BaseResponse<Any>
}
