package com.syrino.ringtone.api.interfaces

import com.syrino.ringtone.model.StatisticResult
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface StatisticApi {

    /**
     * Form-encoded, so statisticalData goes in the request body.
     */
    @FormUrlEncoded
    @POST("app/statistics/track")
    fun launchApp(
        @Field("statisticalData") statisticalData: String
    ): StatisticResult
}
