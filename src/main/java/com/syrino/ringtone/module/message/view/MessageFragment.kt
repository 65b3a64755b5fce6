package com.syrino.ringtone.module.message.view

/**
 * Bundle key for the page-type argument. Being private, it is only reachable from this file.
 */
private const val MESSAGE_ARG_TYPE = "message_arg_type"
