/*
 * Turns shared text into a download link and a title for a LiveData observer. It emits loading,
 * takes the first URL in the text, picks a site-specific ExtractUtils parser that returns a (link,
 * name) pair, and then emits either success or an error.
 */
package com.syrino.ringtone.utils

import androidx.lifecycle.LiveDataScope
import com.syrino.ringtone.api.Resource
import kotlinx.coroutines.delay

suspend fun LiveDataScope<Resource<Pair<String, String>>>.parseContent(sharedContent: String) {
    emit(Resource.loading())
    var result = "" to ""
    // Only the first match is used. With no URL the result stays empty, so the flow always ends in
    // the error branch.
    ExtractUtils.URL_REGEX.find(sharedContent)?.also {
        val url = it.value
        LogUtils.d("EXTRACT: website is ${Website.getWebsite(url)} . url is $url")
        when (Website.getWebsite(url)) {
            Website.TIKTOK -> {
                result = ExtractUtils.parseTicTok(url)
            }
            Website.KUAISHOU -> {
                result = ExtractUtils.parseKuaiShou(url)
            }
            Website.CHANGBA -> {
                result = ExtractUtils.parseChangba(url)
            }
            Website.BILIBILI -> {
                result = ExtractUtils.parseBilibili(url)
            }
            Website.HUOSHAN -> {
                result = ExtractUtils.parseHuoshan(url)
            }
            // The lite variant reuses the same parser as KUAISHOU.
            Website.KUAISHOULITE -> {
                result = ExtractUtils.parseKuaiShou(url)
            }
            Website.PIPIX -> {
                result = ExtractUtils.parsePipix(url)
            }
            else -> {
                result = "" to ""
            }
        }
    }

    val name = result.second
    // Fall back to the shared text when no link was extracted
    val downloadLink = result.first.takeUnless { it.isEmpty() } ?: sharedContent

    // Success depends only on a non-blank name. For example, a name of two spaces passes
    // isNotEmpty but fails isBlank, so an error is emitted even when a link was found.
    if (name.isNotEmpty() && !name.isBlank()) {
        emit(Resource.success(downloadLink to name))
    } else {
        delay(1000L)
        emit(Resource.error("Extract failed"))
    }


}
