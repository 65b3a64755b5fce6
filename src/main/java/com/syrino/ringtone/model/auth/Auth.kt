/*
 * Holds an authenticated account profile as plain strings, and is Serializable so AuthInfo, itself
 * Serializable, can carry it.
 */
package com.syrino.ringtone.model.auth

import java.io.Serializable

data class Auth(
        val key: String,
        val unionId: String,
        val openId: String,
        val name: String,
        val realName: String,
        val avatar: String,
        val gender: String,
        val email: String
) : Serializable {
}
