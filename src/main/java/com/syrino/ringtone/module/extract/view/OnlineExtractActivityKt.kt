/*
 * Public file name prefix for extracted files, plus argument keys that are private to this file.
 */
package com.syrino.ringtone.module.extract.view

const val EXTRACTED_FILE_PREFIX = "extract_"

private const val ONLINE_EXTRACT_EXT_DOWNLOAD = "online_extract_ext_download"

private const val ONLINE_EXTRACT_EXT_FILENAME = "online_extract_ext_filename"

private const val ONLINE_EXTRACT_EXT_LINK = "online_extract_ext_link"
