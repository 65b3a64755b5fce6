package com.syrino.ringtone.module.player.view

/**
 * Compile-time constant, so its value is copied into every use site when compiled.
 */
const val PEPPER_WORK_COMMENT = "pepper_work_for_comment"
