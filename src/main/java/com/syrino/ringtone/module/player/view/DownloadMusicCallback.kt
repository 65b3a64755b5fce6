package com.syrino.ringtone.module.player.view

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.Observer
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.log.Action
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BackendLogUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs when the player page's download ends, as the more-action sheet's does: reports the download,
 * refreshes the stored download balance and copies the file to the public music folder.
 */
class DownloadMusicCallback(
    private val fragment: PlayerFragment,
    private val context: Context,
    private val pepperWork: PepperWork
) : (Uri?, String?) -> Unit {

    private val workApi = ApiClient.createService(PepperWorkApi::class.java)

    override fun invoke(uri: Uri?, path: String?) {
        if (path == null) {
            return
        }
        FireBaseUtils.get().logWithoutBackend(FireBaseEvent.DOWNLOAD, pepperWork, fragment.javaClass.simpleName)
        val accountId = AccountUtils.getCurrentAccountId(context)
        val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                workApi.downloadPepperWork(token, accountId, pepperWork.workId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            BackendLogUtils.log(context, Action.DOWNLOAD, fragment.javaClass.simpleName, pepperWork)
                .observe(fragment.viewLifecycleOwnerLiveData.value ?: fragment, Observer {
                    if (it.status == Status.SUCCESS) {
                        fragment.pointViewModel.getUserLevelDetail(context)
                            .observe(fragment.viewLifecycleOwnerLiveData.value ?: fragment, Observer { detail ->
                                if (detail.status == Status.SUCCESS) {
                                    detail.data?.let {
                                        fragment.updateLocalDownloadBalance(it)
                                        fragment.checkLevelUpByUserLevelDetail(it)
                                    }
                                }
                            })
                    }
                })
            // The same name the file was downloaded under.
            FileUtils.copyPrivateToMusicForDownload(
                context,
                "${fragment.toFileNameComponent(pepperWork.workName)}.mp3",
                path
            )?.let {
                ToastUtils.show(
                    context,
                    context.resources.getString(R.string.download_success, "Music/丸音"),
                    Toast.LENGTH_LONG
                )
            } ?: run {
                ToastUtils.show(context, "复制到外部存储失败！")
            }
        }
    }
}
