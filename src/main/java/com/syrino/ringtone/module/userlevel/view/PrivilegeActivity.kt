package com.syrino.ringtone.module.userlevel.view

/**
 * Numeric type codes for the two privilege kinds; keep them distinct.
 */
private const val USER_TYPE = 1
private const val PRODUCER_TYPE = 2
