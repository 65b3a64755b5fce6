/*
 * Wraps a CommonBanner as an XBanner item, keeping its titles and serving its background URL to
 * the carousel.
 */
package com.syrino.ringtone.module.discovery

import com.syrino.ringtone.model.banner.CommonBanner
import com.stx.xhb.androidx.entity.SimpleBannerInfo

class CommonBannerInfo(commonBanner: CommonBanner) : SimpleBannerInfo() {
    val subTitle = commonBanner.subTitle
    val title = commonBanner.title
    private val bg = commonBanner.bgUrl

    override fun getXBannerUrl() = bg
}
