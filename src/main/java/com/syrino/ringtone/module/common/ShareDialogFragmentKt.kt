/*
 * Defines file-private string keys for level, level-up, profile and work values.
 */
@file:JvmName("ShareDialogFragmentKt")

package com.syrino.ringtone.module.common

private const val USER_LEVEL = "user_level"
private const val SHARE_LEVEL_UP = "share_level_up"
private const val USER_PEPPER_PROFILE = "user_pepper_profile"
private const val SHARE_WORK = "share_pepper_work"
