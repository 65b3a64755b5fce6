/*
 * Holds a Serializable QQ login response whose snake_case property names let reflection-based JSON
 * mapping match keys of the same spelling without the SerializedName annotations AccountToken
 * uses.
 */
package com.syrino.ringtone.model.auth

import java.io.Serializable

data class QQInfo(
        val ret: Int,
        val openid: String,
        val access_token: String,
        val pay_token: String,
        val expires_in: Int,
        val code: String,
        val proxy_code: String,
        val proxy_expires_in: Int,
        val pf: String,
        val pfkey: String,
        val msg: String,
        val login_cost: Int,
        val query_authority_cost: Long,
        val authority_cost: Int,
        val expires_time: Long
) : Serializable {
}
