/*
 * Renders an audio file through SoundTouch into a fresh WAV in the fragment's cache directory, and
 * the suspend wrapper keeps that blocking render on the IO dispatcher. On success the output path
 * is stored on the fragment, cached together with the current filterPitch, and signalled through
 * filterPitched; on failure the progress dialog is closed.
 */
package com.syrino.ringtone.module.filter.view

import com.syrino.ringtone.module.enjoy.SoundTouch
import com.syrino.ringtone.utils.LogUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun processFilterPitch(
    fragment: AddFilterFragment, pitch: Float,
    soundTouch: SoundTouch, filePath: String
) {

    val timeStart = System.currentTimeMillis()
    val file = File.createTempFile("${fragment.filterName}_pitch", ".wav", fragment.requireContext().cacheDir)
    // Call processFile to generate the pitched file
    val result = soundTouch.processFile(filePath, file.canonicalPath)
    val timeEnd = System.currentTimeMillis()
    // Converts milliseconds to seconds, so a 1500 ms render logs 1.5.
    val duration = 0.001f * (timeEnd - timeStart)
    // check for Success/Failure
    LogUtils.d("Processing done, duration $duration sec.")
    if (result != 0) {
        LogUtils.d("Failure：${SoundTouch.getErrorString()}")
        fragment.dialog.dismiss()
    } else {
        LogUtils.d("Success")
        fragment.filterFilePath = file.canonicalPath
        fragment.cacheFilterPitchPathList.add(Pair(fragment.filterFilePath!!, fragment.filterPitch))
        LogUtils.d("保存滤镜变调数据：${fragment.filterFilePath} ${fragment.filterPitch}")
        // postValue is the LiveData setter that may be called off the main thread, and this code
        // runs on an IO worker.
        fragment.filterPitched.postValue(true)
    }

}

/**
 * Runs the pitch change on the IO dispatcher, so the vocal shift can run beside it.
 */
suspend fun AddFilterFragment.filterPitchTask(pitch: Float, soundTouch: SoundTouch, filePath: String) =
    withContext(Dispatchers.IO) {
        processFilterPitch(this@filterPitchTask, pitch, soundTouch, filePath)
    }
