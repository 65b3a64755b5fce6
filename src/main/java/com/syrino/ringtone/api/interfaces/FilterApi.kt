/*
 * Declares the audio filter calls. getVocalAudio, getFilterByName and download use absolute URLs
 * on a separate filter host, which override the base URL, while getAllFilters resolves against the
 * base URL. getVocalAudio uploads a multipart part, getFilterByName posts style and name, and
 * download posts type and file_path. Because download is @Streaming, its ResponseBody is not
 * buffered in memory, so the caller has to read it and close it.
 */
package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.filter.FilterResult
import com.syrino.ringtone.model.filter.MYFilterEx
import com.syrino.ringtone.model.filter.VocalResult
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming

interface FilterApi {

    //获得处理后的文件
    @FormUrlEncoded
    @POST("https://filter.example/api/magic_factory/loop")
    suspend fun getFilterByName(
        @Field("style")
        style: String,
        @Field("name")
        name:String
    ): FilterResult

    //下载文件
    @FormUrlEncoded
    @Streaming
    @POST("https://filter.example/api/magic_factory/download")
    suspend fun download(
        @Field("type")
        type: String,
        @Field("file_path")
        filePath: String
    ): ResponseBody


    //获取滤镜list
    @GET("pepperWork/getMoyinFactoryFilter")
    suspend fun getAllFilters(
    ): List<MYFilterEx>

    //上传用户语音,获取提取的人声
    @Multipart
    @POST("https://filter.example/api/magic_factory/music_process")
    suspend fun getVocalAudio(
        @Part
        wav: MultipartBody.Part
    ): VocalResult

}
