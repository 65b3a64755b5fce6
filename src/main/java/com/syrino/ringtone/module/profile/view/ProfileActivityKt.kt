/*
 * Profile screen constants; only PROFILE_RESULT_CODE is visible outside this file.
 */
package com.syrino.ringtone.module.profile.view

private const val PROFILE_EXTRA_ACCOUNT_ID = "activity_profile_account_id"

const val PROFILE_RESULT_CODE = 2

private const val SHOW_SIGNATURE_THRESHOLD = 20

private const val REQUEST_PENDANT = 123
