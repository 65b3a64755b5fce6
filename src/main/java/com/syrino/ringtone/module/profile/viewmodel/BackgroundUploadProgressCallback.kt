/*
 * Empty OSS progress listener for background put requests; onProgress discards current and total
 * sizes, so nothing is reported.
 */
package com.syrino.ringtone.module.profile.viewmodel

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest

internal object BackgroundUploadProgressCallback : OSSProgressCallback<PutObjectRequest> {

  override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
  }

}
