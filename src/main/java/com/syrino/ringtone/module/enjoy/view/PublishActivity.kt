package com.syrino.ringtone.module.enjoy.view

/**
 * Values stored under PUBLISH_TYPE.
 */
private const val PUBLISH_AUDIO = 1
private const val PUBLISH_VIDEO = 2
private const val PUBLISH_TYPE = "publish_type"
private const val EXTRA_UPLOAD_MEDIA_FILES = "extra_upload_media_files"

/**
 * Request codes must differ so each result can be told apart.
 */
private const val REQUEST_GALLERY_CHOOSE = 2
private const val REQUEST_IMAGE_CAPTURE = 1
