package com.syrino.ringtone.module.login.viewmodel

/**
 * Public top-level codes: changing a value affects every comparison against it.
 */
const val RESP_SUCCESS = 0

const val RESP_NEED_BIND_PHONE = 1

const val RESP_CONFLICT_PHONE = 1106

const val RESP_ERROR_MESSAGE = 2000

const val RESP_SEND_CODE_FREQUENTLY = 1010
