/*
 * Loads the file at targetFilePath through pickFileViewModel and passes each Resource it emits to
 * a RefreshUploadObserver tied to the fragment's view lifecycle.
 */
package com.syrino.ringtone.module.filter.view

import android.net.Uri

fun refreshUploadMediaFile(fragment: AddFilterFragment, targetFilePath: String) {
    fragment.apply {
        pickFileViewModel.getAudioFile(Uri.parse(targetFilePath), requireContext()).observe(viewLifecycleOwner,
            RefreshUploadObserver(fragment, targetFilePath)
        )
    }
}

fun refreshUploadMediaFileTask(fragment: AddFilterFragment, targetFilePath: String) =
    refreshUploadMediaFile(fragment, targetFilePath)
