/*
 * Collects stateless string helpers in a companion object: duration and timestamp formatting,
 * clipboard write and read, and masking of 11-character strings. The clipboard write also shows a
 * toast through ToastUtils, so it needs a Context that can reach system services and string
 * resources.
 */
package com.syrino.ringtone.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.syrino.ringtone.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StringUtils {
    companion object {

        /**
         * Splits seconds into hours, minutes and seconds, giving H:MM:SS at one hour or more and
         * MM'SS" otherwise. For example, 3725 gives min 62 and sec 5, then hor 1 and min 2, so
         * 1:02:05, while 75 gives 01'15".
         */
        fun formatSecToMin(seconds: Int): String {
            val sb = StringBuilder()
            var hor = 0
            var min = seconds / 60
            val sec = seconds - min * 60
            if (min >= 60) {
                hor = min / 60
                min -= 60 * hor
            }
            if (hor != 0) {
                sb.append(hor).append(":");
                if (min < 10) {
                    sb.append(0)
                }
                sb.append(min).append(":")
                if (sec < 10) {
                    sb.append(0)
                }
                sb.append(sec)
            } else {
                if (min < 10) {
                    sb.append(0)
                }
                sb.append(min).append('\'')
                if (sec < 10) {
                    sb.append(0)
                }
                sb.append(sec).append('"')
            }
            return sb.toString()
        }

        /**
         * 格式化当前时间字符串 yyyyMMdd_HHmmss
         */
        fun getTimeStamp(): String {
            // Formats the current moment in the device default time zone.
            val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
            return format.format(Date())
        }

        /**
         * 复制文本到剪切板
         * @param context 上下文对象
         * @param text 要复制到剪切板的文本
         * @param label 剪切板标签
         */
        fun copyToClipBoard(context: Context, text: String, label: String) {
            //获取剪切板管理器
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            //设置内容到剪切板
            cm.setPrimaryClip(ClipData.newPlainText(label, text))
            ToastUtils.show(context, R.string.general_info_copied)
        }

        /**
         * 读取剪切板文本内容
         * @param context 上下文对象
         */
        fun readClipBoard(context: Context): String {
            //获取剪切板管理器
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip

            // Returns an empty string when there is no clip or the clip has no items; otherwise
            // only the first item is read, coerced to text.
            return if (clip != null && clip.itemCount != 0) {
                clip.getItemAt(0).coerceToText(context).toString()
            } else {
                ""
            }
        }

        fun hidePhoneNumber(phone: String): String {
            return kotlin.run {
                // Only 11-character input is masked: indices 3 through 6 become four asterisks, so
                // abcdefghijk becomes abc****hijk. Input of any other length comes back unchanged.
                if (phone.length == 11) {
                    phone.replaceRange(3..6, "****")
                } else phone
            }
        }

    }
}
