/*
 * Supplies a progress callback for OSS put-object requests that ignores every report; as a private
 * top-level object, only this file can see it.
 */
package com.syrino.ringtone.module.login.viewmodel

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest

private object AvatarUploadProgressCallback : OSSProgressCallback<PutObjectRequest> {
    // Upload progress is ignored
    override fun onProgress(request: PutObjectRequest, currentSize: Long, totalSize: Long) {
    }
}
