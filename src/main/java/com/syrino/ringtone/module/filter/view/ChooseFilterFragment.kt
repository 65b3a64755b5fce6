package com.syrino.ringtone.module.filter.view

/**
 * Private copies of AddFilterFragment's constants; keep both sets of values matching.
 */
private const val VOCAL_CACHE_PATH = "/vocal_cache"
private const val FILTER_CACHE_PATH = "/filter_cache"
private const val RETURN_STATUS_OK = "ok"
private const val RETURN_STATUS_FAIL = "fail"
