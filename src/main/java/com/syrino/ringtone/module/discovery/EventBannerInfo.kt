/*
 * Wraps an EventBanner as an XBanner item: the carousel loads its background URL through
 * getXBannerUrl, while the text and content fields stay readable for the page.
 */
package com.syrino.ringtone.module.discovery

import com.syrino.ringtone.model.banner.EventBanner
import com.stx.xhb.androidx.entity.SimpleBannerInfo

class EventBannerInfo(eventBanner: EventBanner) : SimpleBannerInfo() {
    val subTitle = eventBanner.subTitle
    val title = eventBanner.title
    private val bg = eventBanner.bgUrl
    val content = eventBanner.content
    val contentType = eventBanner.contentType
    val description = eventBanner.description

    override fun getXBannerUrl() = bg
}
