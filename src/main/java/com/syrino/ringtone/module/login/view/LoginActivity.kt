package com.syrino.ringtone.module.login.view

/**
 * The three type values are distinct, from 0 to 2. The 456 below is a separate result code.
 */
const val TYPE_NORMAL_LOGIN = 0
const val TYPE_CHANGE_PHONE = 1
const val TYPE_BIND_PHONE = 2

const val RESULT_CHANGE_PHONE_CODE = 456
