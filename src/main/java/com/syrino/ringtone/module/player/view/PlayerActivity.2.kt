package com.syrino.ringtone.module.player.view

private const val RECORD_AUDIO_REQUEST_CODE = 1

private const val SHARE_BOTTOM_SHEET = "share_bottom_sheet"
/**
 * Not private, so other files in this package can use this key.
 */
const val MORE_ACTION_SIMPLE = "more_action_simple"
