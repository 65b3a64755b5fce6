package com.syrino.ringtone.module.player.adapter

/**
 * Declared at top level, so any file in this package reads it without a qualifier.
 */
const val MAX_PROGRESS = 100
