/*
 * Classifies a URL by looking for known host names anywhere in the string, and returns UNKNOWN
 * when none appears.
 */
package com.syrino.ringtone.utils

enum class Website {
    // 抖音
    TIKTOK,// douyin.com
    // 快手
    KUAISHOU,// kuaishou.com, chenzhongtech.com
    PIPIX, // pipix.com
    HUOSHAN,// huoshan.com
    KUAISHOULITE,// kuaishouapp.com
    CHANGBA, // changba.com
    BILIBILI,// bilibili.com, b23.tv

    UNKNOWN;

    companion object {
        fun getWebsite(url: String): Website {
            return kotlin.run {
                // Checks run in order and the first hit wins, so a string naming two hosts maps to
                // the earlier branch. chenzhongtech.com is checked last yet still maps to
                // KUAISHOU. kuaishouapp.com does not contain kuaishou.com, so it reaches
                // KUAISHOULITE.
                when {
                    url.contains("douyin.com") -> {
                        TIKTOK
                    }
                    url.contains("kuaishou.com") -> {
                        KUAISHOU
                    }
                    url.contains("pipix.com") -> {
                        PIPIX
                    }
                    url.contains("huoshan.com") -> {
                        HUOSHAN
                    }
                    url.contains("kuaishouapp.com") -> {
                        KUAISHOULITE
                    }
                    url.contains("changba.com") -> {
                        CHANGBA
                    }
                    // Either alternative may appear anywhere in the string.
                    Regex("(b23.tv)|(bilibili.com)").containsMatchIn(url) -> {
                        BILIBILI
                    }
                    url.contains("chenzhongtech.com") -> {
                        KUAISHOU
                    }
                    else -> {
                        UNKNOWN
                    }
                }
            }
        }
    }

}
