/*
 * Holds file-private status strings for a success or a failure result.
 */
package com.syrino.ringtone.module.filter.viewmodel

private const val RETURN_STATUS_OK = "ok"

private const val RETURN_STATUS_FAIL = "fail"
