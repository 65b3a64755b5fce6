/*
 * Holds a Serializable sign-in result that pairs a token with an Auth profile, where needDetails
 * alone may be null.
 */
package com.syrino.ringtone.model.auth

import java.io.Serializable

data class AuthInfo(
        val userId: Long,
        val token: String,
        val needDetails: Boolean?,
        val auth: Auth,
        val conflictPhone: String
) : Serializable {
}
