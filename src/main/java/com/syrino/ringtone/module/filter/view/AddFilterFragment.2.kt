package com.syrino.ringtone.module.filter.view

/**
 * These values are declared again privately in ChooseFilterFragment; change both together.
 */
private const val BEATS_CACHE_PATH = "/beats_cache"
private const val VOCAL_CACHE_PATH = "/vocal_cache"
private const val FILTER_CACHE_PATH = "/filter_cache"
private const val RETURN_STATUS_OK = "ok"
private const val RETURN_STATUS_FAIL = "fail"
