package com.syrino.ringtone.module.userlevel

import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.style.BulletSpan
import org.xml.sax.XMLReader

/**
 * Gives each <li> of an html list a line of its own with a BulletSpan, for Html.fromHtml before
 * API N, which leaves list tags to a TagHandler.
 */
class LiTagHandler : Html.TagHandler {
    private class Mark

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
        if (!tag.equals("li", ignoreCase = true)) return
        if (output.isNotEmpty() && output[output.length - 1] != '\n') output.append('\n')
        if (opening) {
            output.setSpan(Mark(), output.length, output.length, Spannable.SPAN_MARK_MARK)
        } else {
            val mark = output.getSpans(0, output.length, Mark::class.java).lastOrNull() ?: return
            val start = output.getSpanStart(mark)
            output.removeSpan(mark)
            if (start < output.length) {
                output.setSpan(BulletSpan(), start, output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
