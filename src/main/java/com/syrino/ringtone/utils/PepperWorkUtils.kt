/*
 * Maps tag keys to numeric ids and to string resource ids, and supplies the fixed tag lists for
 * uploads and the home screen. Keys that are not recognised fall back to 0 or to the unknown-tag
 * string.
 */
package com.syrino.ringtone.utils

import com.syrino.ringtone.R

object PepperWorkUtils{
    /**
     * Only the five upload tags get an id; any other key, such as "hot", returns 0.
     */
    fun subtagToInt(tag: String) : Long {
        return when (tag) {
            "emotion" ->  1L
            "quote"   ->  2L
            "electro" ->  3L
            "cover"   ->  4L
            "mixset"  ->  5L
            else -> 0
        }
    }


    val uploadTags: List<String>
        get() = listOf("emotion", "quote", "electro", "cover", "mixset")

    fun uploadTagToString(tag: String): Int{
        return when (tag) {
            "emotion" -> R.string.upload_tag_emotion
            "quote" -> R.string.upload_tag_quote
            "electro" -> R.string.upload_tag_electro
            "cover" -> R.string.upload_tag_cover
            "mixset" -> R.string.upload_tag_mixset
            else -> R.string.tag_unknown
        }
    }
    val homeTags: List<String>
        get() = listOf("recommend", "hot")

     /**
      * Accepts more keys than homeTags holds, and matches "em" rather than "emotion".
      */
     fun getTag(tag:String): Int{
        return when (tag){
            "hot"->R.string.tag_hot
            "em"->R.string.tag_em
            "quote"->R.string.tag_quote
            "tiktok"->R.string.tag_tiktok
            "recommend"->R.string.tag_recommend
            "new"->R.string.tag_new
            else->R.string.tag_unknown
        }
    }

}
