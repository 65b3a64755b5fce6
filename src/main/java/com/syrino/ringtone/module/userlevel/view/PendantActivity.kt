package com.syrino.ringtone.module.userlevel.view

private const val USER_AVATAR = "user_avatar"
private const val PENDANT_URL = "pendant_url"
/**
 * Pendant type codes; the normal and specific kinds must stay distinct.
 */
private const val NORMAL_PENDANT_TYPE = 2
private const val SPECIFIC_PENDANT_TYPE = 3
