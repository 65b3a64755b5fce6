/*
 * The three states a Resource can report; only ERROR carries a message.
 */
package com.syrino.ringtone.api

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
