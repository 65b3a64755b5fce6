/*
 * Hosts the filter screens and hands them the audio file passed in its launch intent. onCreate
 * puts that file into the activity-scoped PickFileViewModel, which the fragments reach through
 * activityViewModels, and onDestroy clears the vocal cache.
 */
package com.syrino.ringtone.module.filter.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.filter.viewmodel.FilterViewModel
import com.syrino.ringtone.module.upload.view.PickFileType
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.CacheUtils

class FilterActivity : AppCompatActivity(R.layout.activity_filter) {
    private val pickFileViewModel: PickFileViewModel by viewModels()
    private val filterViewModel: FilterViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extra, nothing is registered.
        intent.getParcelableExtra<UploadMediaFile>("uploadMediaFile")?.also {
            pickFileViewModel.updateCheckCount(1, PickFileType.AUDIO, arrayListOf(it))
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing in onDestroy keeps the vocal cache available while the activity is only in the
        // background.
        CacheUtils.clearVocalCache(this)
    }

    companion object {
        private fun newIntent(context: Context): Intent {
            return Intent(context, FilterActivity::class.java)
        }

        /**
         * The only public way to build the intent; the extra key must match the one onCreate
         * reads.
         */
        fun newIntent(context: Context, file: UploadMediaFile): Intent {
            val intent = newIntent(context)
            intent.putExtra("uploadMediaFile", file)
            return intent
        }
    }
}
