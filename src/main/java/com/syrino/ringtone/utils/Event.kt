package com.syrino.ringtone.utils

/**
 * Wraps a LiveData value that should be handled once, e.g. a navigation or a toast.
 */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else {
        hasBeenHandled = true
        content
    }

    fun peekContent(): T = content
}
