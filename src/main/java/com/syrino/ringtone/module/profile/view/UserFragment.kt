package com.syrino.ringtone.module.profile.view

private const val PROFILE_EXTRA_ACCOUNT_ID = "activity_profile_account_id"
/**
 * Request codes must stay distinct so each activity result can be told apart.
 */
private const val REQUEST_SETTING = 1 // Request setting page
private const val REQUEST_PENDANT = 2 // Request change pendant
private const val REQUEST_MESSAGE = 3
private const val REQUEST_BACKGROUND = 4
private const val RESULT_CHECK_USER_UPGRADE = 123

/**
 * Signature view show threshold
 */
private const val SHOW_SIGNATURE_THRESHOLD = 20
