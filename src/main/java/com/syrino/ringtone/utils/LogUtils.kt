/*
 * Sends log lines under one tag, each prefixed with the calling thread, class and method.
 * ENABLE_LOG is a compile-time false, so every method here currently does nothing.
 */
package com.syrino.ringtone.utils

import android.util.Log

object LogUtils {
    private const val TAG = "Wan Yin"
    private const val ENABLE_LOG = false

    fun d(message: Any) {
        if (ENABLE_LOG) {
            Log.d(TAG, buildMessage(message))
        }
    }

    fun e(message: Any) {
        if (ENABLE_LOG) {
            Log.e(TAG, buildMessage(message))
        }
    }

    fun i(message: Any) {
        if (ENABLE_LOG) {
            Log.i(TAG, buildMessage(message))
        }
    }

    fun v(message: Any) {
        if (ENABLE_LOG) {
            Log.v(TAG, buildMessage(message))
        }
    }

    fun w(message: Any) {
        if (ENABLE_LOG) {
            Log.w(TAG, buildMessage(message))
        }
    }

    fun wtf(message: Any) {
        if (ENABLE_LOG) {
            Log.wtf(TAG, buildMessage(message))
        }
    }

    /**
     * Skips buildMessage, so no thread or caller prefix is added.
     */
    fun println(message: Any) {
        if (ENABLE_LOG) {
            Log.println(Log.INFO, TAG, message.toString())
        }
    }

    private fun buildMessage(rawMessage: Any): String {
        // Index 0 is this method and index 1 is the public logger, so index 2 is the caller; a
        // call from IoUtils.download on the main thread gives "[main] IoUtils.download(): text".
        val stackTraceElement = Throwable().stackTrace[2]
        val className = stackTraceElement.className
        val classNameIndex = className.lastIndexOf(".") + 1
        val simpleClassName = className.substring(classNameIndex)
        return "[${Thread.currentThread().name}] $simpleClassName.${stackTraceElement.methodName}(): $rawMessage"
    }
}
