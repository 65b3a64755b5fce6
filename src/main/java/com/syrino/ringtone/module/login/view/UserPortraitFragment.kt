package com.syrino.ringtone.module.login.view

/**
 * Private to this file, so only code in this file reads or writes it.
 */
private const val PORTRAIT_ARG_PAGE = "portrait_arg_page"
