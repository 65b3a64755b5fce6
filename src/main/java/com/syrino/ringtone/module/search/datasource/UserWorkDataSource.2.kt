package com.syrino.ringtone.module.search.datasource

private const val MAX_WORK_LOAD_COUNT: Int = 1000
