/*
 * Deletes cached files: the app's external cache directory and a vocal_cache folder inside its
 * internal cache.
 */
package com.syrino.ringtone.utils

import android.content.Context
import android.os.Environment
import java.io.File

class CacheUtils {

    companion object {
        fun clearExternalCache(context: Context?) {
            // External cache is cleared only while external storage is mounted; otherwise nothing
            // is deleted. The context must be non-null.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                val externalCacheDir = context!!.externalCacheDir
                FileUtils.deleteFolder(externalCacheDir)
            }
        }

        fun clearVocalCache(context: Context?) {
            val cacheDir = context!!.cacheDir
            val vocalCachePath = cacheDir.canonicalPath + "/vocal_cache"
            FileUtils.deleteFolder(File(vocalCachePath))
            // Clearing the vocal cache also clears the external cache.
            clearExternalCache(context)
        }
    }
}
