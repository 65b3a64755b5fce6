package com.syrino.ringtone.module.home.view

/**
 * The value equals the name, so the constant and the literal string match.
 */
const val MARKET_CHANNEL = "MARKET_CHANNEL"
