package com.syrino.ringtone.module.profile.viewmodel

/**
 * 5 MiB: 1024 * 1024 * 5 = 5,242,880 bytes.
 */
private const val OSS_IMAGE_MAX_SIZE = 1024 * 1024 * 5 //5M
