/*
 * Builds fixed menus of actions, and each entry pairs an icon drawable, a label string and a
 * MoreActionType. Every call returns a new read-only list whose entries keep the order written.
 * The four lists differ only in which actions they include.
 */
package com.syrino.ringtone.utils

import com.syrino.ringtone.R
import com.syrino.ringtone.model.MoreActionItem
import com.syrino.ringtone.module.common.adapter.MoreActionType

object MoreActionItemUtils {
    /**
     * The full set of eight entries: play, favorite, comment, share, download, author, ringtone
     * and report. It has no delete entry.
     */
    fun getMoreActionItems(): List<MoreActionItem> {
        return listOf(
            MoreActionItem(R.drawable.ic_play_24px_light, R.string.dialog_play, MoreActionType.PLAY),
            MoreActionItem(R.drawable.ic_heart_24px_light, R.string.dialog_collect, MoreActionType.FAVORITE),
            MoreActionItem(R.drawable.ic_comment_24px_light, R.string.dialog_comment, MoreActionType.COMMENT),
            MoreActionItem(R.drawable.ic_share_24px_light, R.string.dialog_share, MoreActionType.SHARE),
            MoreActionItem(R.drawable.ic_download_24px_light, R.string.dialog_download, MoreActionType.DOWNLOAD),
            MoreActionItem(R.drawable.ic_mine_24px_light, R.string.dialog_author, MoreActionType.AUTHOR),
            MoreActionItem(R.drawable.ic_ringtone_24px_light, R.string.dialog_ringtone, MoreActionType.RINGTONE),
            MoreActionItem(R.drawable.ic_report_24px_light, R.string.dialog_report, MoreActionType.REPORT),
        )
    }

    /**
     * Holds only author, ringtone and report, which are the last three entries of the full set in
     * the same order.
     */
    fun getSimpleMoreActionItems(): List<MoreActionItem> {
        return listOf(
            MoreActionItem(R.drawable.ic_mine_24px_light, R.string.dialog_author, MoreActionType.AUTHOR),
            MoreActionItem(R.drawable.ic_ringtone_24px_light, R.string.dialog_ringtone, MoreActionType.RINGTONE),
            MoreActionItem(R.drawable.ic_report_24px_light, R.string.dialog_report, MoreActionType.REPORT),
        )
    }

    /**
     * Drops favorite, author and report from the full set and ends with delete, which leaves six
     * entries.
     */
    fun getMyWorkMoreActionItems(): List<MoreActionItem> {
        return listOf(
            MoreActionItem(R.drawable.ic_play_24px_light, R.string.dialog_play, MoreActionType.PLAY),
            MoreActionItem(R.drawable.ic_comment_24px_light, R.string.dialog_comment, MoreActionType.COMMENT),
            MoreActionItem(R.drawable.ic_share_24px_light, R.string.dialog_share, MoreActionType.SHARE),
            MoreActionItem(R.drawable.ic_download_24px_light, R.string.dialog_download, MoreActionType.DOWNLOAD),
            MoreActionItem(R.drawable.ic_ringtone_24px_light, R.string.dialog_ringtone, MoreActionType.RINGTONE),
            MoreActionItem(R.drawable.ic_delete_24px_light, R.string.dialog_delete, MoreActionType.DELETE),
        )
    }

    /**
     * The full set without download and with delete added at the end, so it still has eight
     * entries.
     */
    fun getMyDownloadMoreActionItems(): List<MoreActionItem> {
        return listOf(
            MoreActionItem(R.drawable.ic_play_24px_light, R.string.dialog_play, MoreActionType.PLAY),
            MoreActionItem(R.drawable.ic_heart_24px_light, R.string.dialog_collect, MoreActionType.FAVORITE),
            MoreActionItem(R.drawable.ic_comment_24px_light, R.string.dialog_comment, MoreActionType.COMMENT),
            MoreActionItem(R.drawable.ic_share_24px_light, R.string.dialog_share, MoreActionType.SHARE),
            MoreActionItem(R.drawable.ic_mine_24px_light, R.string.dialog_author, MoreActionType.AUTHOR),
            MoreActionItem(R.drawable.ic_ringtone_24px_light, R.string.dialog_ringtone, MoreActionType.RINGTONE),
            MoreActionItem(R.drawable.ic_report_24px_light, R.string.dialog_report, MoreActionType.REPORT),
            MoreActionItem(R.drawable.ic_delete_24px_light, R.string.dialog_delete, MoreActionType.DELETE),
        )
    }
}
