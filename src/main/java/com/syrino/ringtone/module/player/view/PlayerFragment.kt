package com.syrino.ringtone.module.player.view

private const val CURRENT_PEPPER_WORK = "current_pepper_work"
/**
 * File-private, so the value 1 can also appear in PlayerActivity.kt without clashing.
 */
private const val REQUEST_CODE = 1
