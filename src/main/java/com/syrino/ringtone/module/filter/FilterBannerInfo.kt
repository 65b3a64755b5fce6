/*
 * Wraps a filter's title, English name and background URL as a banner entry, with the URL serving
 * as the banner image.
 */
package com.syrino.ringtone.module.filter

import com.stx.xhb.androidx.entity.SimpleBannerInfo

class FilterBannerInfo(filterName:String, val enName:String, private val bgUrl:String) : SimpleBannerInfo() {

    val title: String = filterName

    override fun getXBannerUrl(): String {
        return bgUrl
    }

}
