/*
 * Declares one form-encoded POST that sends appid, appsecret and a url to an absolute endpoint,
 * which overrides the Retrofit base URL, and parses the reply as ExtractResult.
 */
package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.extract.ExtractResult
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ExtractApi {

    @FormUrlEncoded
    @POST("http://api.yixinwl.top/jiexi")
    suspend fun extract(
        @Field("appid")
        appId: String = "YOUR_APP_ID",
        @Field("appsecret")
        appSecret: String = "YOUR_APP_SECRET",
        @Field("url")
        url: String
    ): ExtractResult

}
