/*
 * Builds Material alert dialogs for the app. The first dialog has a cancel and a confirm button
 * and is shown immediately. The other two inflate a custom layout and make its confirm button
 * dismiss the dialog. They also size the window to nine tenths of the screen width with a rounded
 * background, and return the dialog unshown, so the caller must call show().
 */
package com.syrino.ringtone.utils

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.syrino.ringtone.R

object DialogUtils {

    /**
     * Button Color is Black Alert Dialog
     * @param context Context
     * @param title Title
     * @param message Message
     * @param confirmListener Confirm Listener
     * @return AlertDialog
     */
    fun createBlackButtonDialog(
        context: Context,
        title: String,
        message: String,
        confirmListener: DialogInterface.OnClickListener
    ): AlertDialog {
        // show() runs before apply because getButton only returns the buttons once the dialog
        // exists; apply then hands back that same shown dialog.
        return MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.alert_dialog_cancel, null)
            .setPositiveButton("确定", confirmListener).show()
            .apply {
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorBlack
                    )
                )
            }
    }

    /**
     * Create Developing Hint Dialog
     * @param context Context
     * @return AlertDialog
     */
    fun createDevelopingHintDialog(
        context: Context
    ): AlertDialog {
        val developingDialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_developing, null, false)
        // create() rather than show() is used so the confirm listener below can close over the
        // dialog instance.
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(developingDialogView)
            .create()
        developingDialogView.findViewById<AppCompatImageButton>(R.id.dialogConfirm)
            .setOnClickListener {
                dialog.dismiss()
            }
        // The width is multiplied before dividing so integer math keeps precision. For example, a
        // 1080 px screen gives 1080 * 9 / 10 = 972 px. The height is 350 dp converted to pixels.
        dialog.window?.setLayout(
            ScreenUtils.getScreenWidth(context) * 9 / 10,
            PxUtils.dip2px(context, 350F)
        )
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_corner)
        return dialog
    }

    /**
     * Create Custom Single Button Dialog
     * @param context Context
     * @param title Title
     * @param message Message
     * @param height Height of the dialog
     * @return AlertDialog
     */
    fun createCustomSingleButtonDialog(
        context: Context,
        title: String,
        message: String,
        height: Int? = null
    ): AlertDialog {
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_custom_single_button_dialog, null, false)
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .create()
        dialogView.findViewById<AppCompatButton>(R.id.dialogConfirm)
            .setOnClickListener {
                dialog.dismiss()
            }
        // Title and message are written into the inflated layout's own TextViews, not through the
        // builder.
        dialogView.findViewById<TextView>(R.id.dialogTitle).text = title
        dialogView.findViewById<TextView>(R.id.dialogMessage).text = message

        // A non-null height is taken as pixels and replaces the default of 245 dp converted to
        // pixels.
        dialog.window?.setLayout(
            ScreenUtils.getScreenWidth(context) * 9 / 10,
            height ?: PxUtils.dip2px(context, 245F)
        )
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_corner)
        return dialog
    }
}
