package com.syrino.ringtone.module.player.view

import android.Manifest
import android.view.View
import android.widget.Toast
import com.permissionx.guolindev.PermissionX
import com.syrino.ringtone.R
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.ToastUtils

/**
 * Downloads the page's work after the login, balance and storage-permission checks the
 * more-action sheet makes.
 */
class DownloadClickListener(private val fragment: PlayerFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = fragment.requireContext()
        if (AccountUtils.requireLogin(context)) {
            return
        }
        val pepperWork = fragment.currentPepperWork ?: return
        // Only a stored balance of exactly 0 blocks downloading.
        if (SharedPrefsUtils.getInt("download_balance", -1, context) != 0) {
            PermissionX.init(fragment)
                .permissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        fragment.downloadMusic(pepperWork, fragment.requireContext())
                    } else {
                        ToastUtils.show(context, R.string.read_ext_permission_rational_download)
                    }
                }
        } else {
            Toast.makeText(context, "您的下载次数已用完", Toast.LENGTH_SHORT).show()
        }
    }
}
