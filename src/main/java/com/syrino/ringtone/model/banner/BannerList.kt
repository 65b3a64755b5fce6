/*
 * Groups the two banner kinds read from the "commonBanners" and "eventBanners" JSON arrays.
 */
package com.syrino.ringtone.model.banner

import com.google.gson.annotations.SerializedName

data class BannerList(
    @SerializedName("commonBanners")
    val commonBanners: List<CommonBanner>,
    @SerializedName("eventBanners")
    val eventBanners: List<EventBanner>
)
