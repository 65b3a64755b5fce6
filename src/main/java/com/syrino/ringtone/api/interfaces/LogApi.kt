/*
 * Declares two statistics uploads. One puts the data string in the URL query of a POST that has no
 * declared body; the other sends a string map as a JSON body and returns a BaseResponseExt.
 */
package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.base.BaseResponseExt
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface LogApi {

    //存储用户上传数据
    @POST("log/PublishStatisticalData")
    suspend fun logStatisticalData(
        @Query("statisticalData")
        statisticalData: String
    ) : Unit


    @Headers("Content-type:application/json")
    @POST("app/statistics/track")
    suspend fun logStatisticalDataWithExt(
        @Body
        statisticalData: Map<String,String>
    ) : BaseResponseExt<Any,Any>


}
