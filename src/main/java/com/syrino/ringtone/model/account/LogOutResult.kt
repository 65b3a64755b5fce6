/*
 * Holds a single integer code and nothing else, without any annotations.
 */
package com.syrino.ringtone.model.account

data class LogOutResult(
    val code: Int
)
