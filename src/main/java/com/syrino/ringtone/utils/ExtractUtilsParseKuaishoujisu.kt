/*
 * Loads the given page in the shared ExtractUtils web view and waits two seconds. It then reads
 * the first caption-container's text as the name and the first video element's src as the address,
 * and returns them as a pair.
 */
package com.syrino.ringtone.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.parseKuaishoujisuAddress(
	initialAddress: String,
	headers: Map<String, String>,
	initialName: String
): Pair<String, String> {

	var address = initialAddress
	var name = initialName
					ExtractUtils.webView.loadUrl(address, headers)
					delay(2000)
					// This overwrites initialName, so the passed value is never returned.
					name = ExtractUtils.extractUrl(ExtractUtils.webView, "document.getElementsByClassName(\"caption-container\")[0].innerText.toString()\n")
					address = ExtractUtils.extractUrl(ExtractUtils.webView, "document.getElementsByTagName(\"video\")[0].src.toString()\n")
					// Cut the caption off at the first @ or #
					name = name.replace(Regex("[@#].*[ #]?"), "")
					LogUtils.d("EXTRACT: address is $address name is $name")
				

	return address to name

}
