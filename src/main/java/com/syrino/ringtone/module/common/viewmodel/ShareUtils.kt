/*
 * Builds the share targets offered for a song work or an account profile, and the Intents those
 * targets launch. Each target-list method checks which share apps are installed once, while the
 * list is built. It then pairs each icon and label with an action lambda that builds the message
 * and intent only when it runs. Text shares go either to fixed activity components inside
 * PKG_WECHAT, PKG_QQ or PKG_WEIBO, or to an open system chooser. getTargetsWithImage takes two
 * actions from the profile list by index, so that list's order must stay as it is, and
 * buildIntentWithImage puts a local image file into an explicit QQ or WeChat intent.
 */
package com.syrino.ringtone.module.common.viewmodel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.ShareTargetItem
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.StringUtils
import java.io.File
import java.io.FileNotFoundException

/**
 * Holds no mutable state, so any caller may use the methods in any order; each one reads only its
 * arguments and the context's resources and package manager.
 */
object ShareUtils {

    /**
     * These package names serve twice: as the probe in isPackageInstalled and as the package half
     * of each explicit ComponentName below.
     */
    private const val PKG_WECHAT = "com.tencent.mm"
    private const val PKG_QQ = "com.tencent.mobileqq"
    private const val PKG_WEIBO = "com.sina.weibo"
    private const val PKG_QZONE = "com.qzonex"

    /**
     * Returns five targets in this order: WeChat friend, QQ, Weibo, copy link, system chooser. The
     * install flags are read once here and stored in each item, so an app removed later keeps its
     * old flag until the list is rebuilt.
     */
    fun getTargets(context: Context, pepperWork: PepperWork): MutableList<ShareTargetItem> {
        val targetList: MutableList<ShareTargetItem> = mutableListOf()
        val isWechatInstalled = isPackageInstalled(context, PKG_WECHAT)
        val isQQInstalled = isPackageInstalled(context, PKG_QQ)
        val isWeiboInstalled = isPackageInstalled(context, PKG_WEIBO)
        val isQZoneInstalled = isPackageInstalled(context, PKG_QZONE)

        targetList.add(
            ShareTargetItem(R.drawable.ic_share_wechat_friend,
                R.string.share_bs_wechat_friend,
                {
                    // pepperWork is captured and read only when the lambda runs, so the message
                    // uses the work's field values at tap time.
                    context.startActivity(
                        buildWeChatFriendIntent(
                            context,
                            pepperWork
                        )
                    )
                },
                isWechatInstalled)
        )
        targetList.add(
            ShareTargetItem(R.drawable.ic_share_qq_friend,
                R.string.share_bs_qq,
                {
                    context.startActivity(
                        buildQQFriendIntent(
                            context,
                            pepperWork
                        )
                    )
                },
                isQQInstalled)
        )

        targetList.add(
            ShareTargetItem(R.drawable.ic_share_weibo,
                R.string.share_bs_weibo,
                {
                    context.startActivity(
                        buildWeiboIntent(
                            context,
                            pepperWork
                        )
                    )
                },
                isWeiboInstalled)
        )

        // Copy link needs no other app, so its flag is a constant true.
        targetList.add(
            ShareTargetItem(
                R.drawable.ic_share_copy_link,
                R.string.share_bs_link,
                {
                    // The label string is passed as the third argument of copyToClipBoard, and the
                    // copied text is the full formatted message rather than just the URL.
                    StringUtils.copyToClipBoard(
                        context,
                        buildShareMessage(context, pepperWork),
                        "PEPPER WORK SHARE"
                    )
                },
                true
            )

        )

        targetList.add(
            ShareTargetItem(
                R.drawable.ic_share_extra,
                R.string.share_bs_extra,
                {
                    // No component is set, so this implicit text/plain ACTION_SEND can resolve to
                    // any app that declares a matching filter.
                    val share = Intent()
                    share.type = "text/plain"
                    share.action = Intent.ACTION_SEND
                    share.putExtra(Intent.EXTRA_TEXT,
                        buildShareMessage(context, pepperWork))
                    // The matching activities are queried only so that each one can be logged; the
                    // result does not change what is launched.
                    val activityList:List<ResolveInfo> = context.packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)
                    for (app in activityList) {
                        LogUtils.d("aaaa"+app.activityInfo)
                    }
                    // createChooser makes the system show a picker titled share_bs_title every
                    // time, even if the user has set a default handler for text shares.
                    context.startActivity(Intent.createChooser(share, context.getString(R.string.share_bs_title)))
                },
                true
            )

        )
        return targetList
    }

    /**
     * Builds the same kinds of target as the work getTargets, without Weibo and in a different
     * order: QQ, WeChat, chooser, copy link. Callers that index into this list must use this
     * order.
     */
    fun getNewTargets(context: Context, pepperWork: PepperWork, imageUrl: String? = null): MutableList<ShareTargetItem> {
        val targetList: MutableList<ShareTargetItem> = mutableListOf()
        val isWechatInstalled = isPackageInstalled(context, PKG_WECHAT)
        val isQQInstalled = isPackageInstalled(context, PKG_QQ)
        val isWeiboInstalled = isPackageInstalled(context, PKG_WEIBO)
        val isQZoneInstalled = isPackageInstalled(context, PKG_QZONE)

        /**
         * qq、微信放在最前
         */
        targetList.add(
            ShareTargetItem(R.drawable.ic_share_qq_friend,
                R.string.share_bs_qq,
                {
                    context.startActivity(
                        buildQQFriendIntent(
                            context,
                            pepperWork
                        )
                    )
                },
                isQQInstalled)
        )

        targetList.add(
            ShareTargetItem(R.drawable.ic_share_wechat_friend,
                R.string.share_bs_wechat_friend,
                {
                    context.startActivity(
                        buildWeChatFriendIntent(
                            context,
                            pepperWork
                        )
                    )
                },
                isWechatInstalled
            )
        )

        // The chooser action matches the one in getTargets, so both lists send the same message
        // text.
        targetList.add(
            ShareTargetItem(
                R.drawable.ic_share_extra,
                R.string.share_bs_extra,
                {
                    val share = Intent()
                    share.type = "text/plain"
                    share.action = Intent.ACTION_SEND
                    share.putExtra(
                        Intent.EXTRA_TEXT,
                        buildShareMessage(context, pepperWork)
                    )
                    val activityList:List<ResolveInfo> = context.packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)
                    for (app in activityList) {
                        LogUtils.d("aaaa"+app.activityInfo)
                    }
                    context.startActivity(Intent.createChooser(
                        share,
                        context.getString(R.string.share_bs_title)
                    ))
                },
                true
            )

        )

        targetList.add(
            ShareTargetItem(
                R.drawable.ic_share_copy_link,
                R.string.share_bs_link,
                {
                    StringUtils.copyToClipBoard(
                        context,
                        buildShareMessage(context, pepperWork),
                        "PEPPER WORK SHARE"
                    )
                },
                true
            )

        )

        return targetList
    }

    /**
     * QQ and WeChat have no-op actions (the dialog sends them the poster); the chooser and copy-link
     * share the profile, in the same order as getNewTargets.
     */
    fun getTargetsWithImage(context: Context, pepperProfile: PepperProfile): MutableList<ShareTargetItem> {
        // Builds the whole five-item profile list only to borrow two of its actions below; its
        // install probes run again, on top of the two made here.
        val targetList: MutableList<ShareTargetItem> = mutableListOf()
        val profileTargets = getTargets(context, pepperProfile)
        val isWechatInstalled = isPackageInstalled(context, PKG_WECHAT)
        // The QQ and WeChat flags are checked here rather than taken from profileTargets, because
        // those items are rebuilt with new actions below.
        val isQQInstalled = isPackageInstalled(context, PKG_QQ)

        targetList.add(
            ShareTargetItem(R.drawable.ic_share_qq_friend,
                R.string.share_bs_qq,
                {},
                isQQInstalled)
        )
        targetList.add(
            ShareTargetItem(R.drawable.ic_share_wechat_friend,
                R.string.share_bs_wechat_friend,
                {},
                isWechatInstalled
            )
        )

        // In the profile list, index 0 is WeChat, 1 QQ, 2 Weibo, 3 copy link and 4 chooser, so
        // index 4 is the chooser action. If getTargets(context, pepperProfile) is reordered or
        // shortened, this picks the wrong action or throws IndexOutOfBoundsException.
        targetList.add(
            ShareTargetItem(
                R.drawable.ic_share_extra,
                R.string.share_bs_extra,
                profileTargets[4].action,
                true
            )

        )

        // Index 3 is the profile list's copy-link action, which copies the profile message.
        targetList.add(
            ShareTargetItem(
                R.drawable.ic_share_copy_link,
                R.string.share_bs_link,
                profileTargets[3].action,
                true
            )

        )

        return targetList
    }

    /**
     * Mirrors the work getTargets target for target but uses profile messages. getTargetsWithImage
     * depends on its copy link staying at index 3 and its chooser at index 4.
     */
    fun getTargets(context: Context, pepperProfile: PepperProfile): MutableList<ShareTargetItem> {
        val targetList: MutableList<ShareTargetItem> = mutableListOf()
        val isWechatInstalled = isPackageInstalled(context, PKG_WECHAT)
        val isQQInstalled = isPackageInstalled(context, PKG_QQ)
        val isWeiboInstalled = isPackageInstalled(context, PKG_WEIBO)
        val isQZoneInstalled = isPackageInstalled(context, PKG_QZONE)

        targetList.add(
            ShareTargetItem(R.drawable.ic_share_wechat_friend,
                R.string.share_bs_wechat_friend,
                {
                    context.startActivity(
                        buildWeChatFriendIntent(
                            context,
                            pepperProfile
                        )
                    )
                },
                isWechatInstalled
            )
        )
        targetList.add(
            ShareTargetItem(R.drawable.ic_share_qq_friend,
                R.string.share_bs_qq,
                {
                    context.startActivity(
                        buildQQFriendIntent(
                            context,
                            pepperProfile
                        )
                    )
                },
                isQQInstalled)
        )

        targetList.add(
            ShareTargetItem(R.drawable.ic_share_weibo,
                R.string.share_bs_weibo,
                {
                    context.startActivity(
                        buildWeiboIntent(
                            context,
                            pepperProfile
                        )
                    )
                },
                isWeiboInstalled)
        )

        targetList.add(
            ShareTargetItem(
                R.drawable.ic_share_copy_link,
                R.string.share_bs_link,
                {
                    StringUtils.copyToClipBoard(
                        context,
                        buildShareMessage(context, pepperProfile),
                        "PEPPER WORK SHARE"
                    )
                },
                true
            )

        )

        targetList.add(
            ShareTargetItem(
                R.drawable.ic_share_extra,
                R.string.share_bs_extra,
                {
                    val share = Intent()
                    share.type = "text/plain"
                    share.action = Intent.ACTION_SEND
                    share.putExtra(Intent.EXTRA_TEXT,
                        buildShareMessage(context, pepperProfile))
                    val activityList:List<ResolveInfo> = context.packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)
                    for (app in activityList) {
                        LogUtils.d("aaaa"+app.activityInfo)
                    }
                    context.startActivity(Intent.createChooser(share, context.getString(R.string.share_bs_title)))

                },
                true
            )

        )

        return targetList
    }

    /**
     * Fills the share_music_message_base format with three arguments in this order: accountName,
     * workName and the song URL. For example, workId 42 gives a URL ending in /share/song/42.
     * String.format ignores arguments beyond the placeholders in the resource.
     */
    private fun buildShareMessage(context: Context, pepperWork: PepperWork): String {
        val messageBase = context.getString(R.string.share_music_message_base)
        val url = "https://music.example/share/song/${pepperWork.workId}"
        return String.format(messageBase, pepperWork.accountName, pepperWork.workName, url)
    }

    /**
     * Returns only the song URL, with no message text around it; the same workId gives the same
     * path as buildShareMessage.
     */
    fun buildShareCardMessage(context: Context, pepperWork: PepperWork): String {
        return "https://music.example/share/song/${pepperWork.workId}"
    }

    /**
     * The URL uses accountId but the displayed name comes from account.name. Only two arguments
     * are passed, so the profile format resource is filled with the name first, then the URL.
     */
    private fun buildShareMessage(context: Context, pepperProfile: PepperProfile): String {
        val messageBase = context.getString(R.string.share_profile_message_base)
        val url = "https://music.example/share/account/${pepperProfile.accountId}"
        return String.format(messageBase, pepperProfile.account.name, url)
    }

    /**
     * The component is set explicitly, so Android launches that exact activity without matching
     * intent filters. No FLAG_ACTIVITY_NEW_TASK is set here, unlike in the QQ builders.
     */
    private fun buildWeChatFriendIntent(context: Context, pepperWork: PepperWork): Intent {
        val comp = ComponentName(PKG_WECHAT, "com.tencent.mm.ui.tools.ShareImgUI")
        val intent = Intent()
        intent.component = comp
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, buildShareMessage(context, pepperWork))
        return intent
    }

    private fun buildWeChatFriendIntent(context: Context, pepperProfile: PepperProfile): Intent {
        val comp = ComponentName(PKG_WECHAT, "com.tencent.mm.ui.tools.ShareImgUI")
        val intent = Intent()
        intent.component = comp
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, buildShareMessage(context, pepperProfile))
        return intent
    }

    /**
     * Points at ShareToTimeLineUI instead of ShareImgUI, and puts the workName string under
     * EXTRA_STREAM instead of building the share message.
     */
    private fun buildWeChatTimelineIntent(context: Context, pepperWork: PepperWork): Intent {
        val comp = ComponentName(PKG_WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI")
        val intent = Intent()
        intent.component = comp
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, pepperWork.workName)
        return intent
    }

    /**
     * The profile variant passes the account name under the "Kdescription" extra key, as written,
     * instead of EXTRA_TEXT.
     */
    private fun buildWeChatTimelineIntent(context: Context, pepperProfile: PepperProfile): Intent {
        val comp = ComponentName(PKG_WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI")
        val intent = Intent()
        intent.component = comp
        intent.action = Intent.ACTION_SEND
        intent.putExtra("Kdescription", pepperProfile.account.name)
        return intent
    }

    /**
     * Assigning intent.flags replaces every flag with FLAG_ACTIVITY_NEW_TASK alone, which lets the
     * activity start even when the context is not an Activity.
     */
    private fun buildQQFriendIntent(context: Context, pepperWork: PepperWork): Intent {
        val comp = ComponentName(PKG_QQ, "com.tencent.mobileqq.activity.JumpActivity")
        val intent = Intent()
        intent.component = comp
        intent.type = "text/plain"
        intent.action = Intent.ACTION_SEND;
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Intent.EXTRA_TEXT, buildShareMessage(context, pepperWork))
        return intent
    }

    /**
     * shareType 0 targets QQ and 1 targets WeChat, as the inline comments mark; any other value
     * returns an empty Intent with no component, action or extras. imageUrl is treated as a local
     * file path, not a web address.
     */
    fun buildIntentWithImage(context: Context, imageUrl: String, shareType: Int): Intent {
        val qqComp = ComponentName(PKG_QQ, "com.tencent.mobileqq.activity.JumpActivity")
        val wxComp = ComponentName(PKG_WECHAT, "com.tencent.mm.ui.tools.ShareImgUI")
        val intent = Intent()
        when (shareType) {
            0 -> { // qq
                intent.component = qqComp
                intent.type = "image/*"
                intent.action = Intent.ACTION_SEND
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    // insertImage copies the file into the media store and returns a content URI
                    // string, or null. On null the let block is skipped and the intent is returned
                    // without EXTRA_STREAM. This branch goes through the media store on every SDK
                    // level, unlike the WeChat branch.
                    MediaStore.Images.Media.insertImage(context.contentResolver, imageUrl, File(imageUrl).name, null)?.let {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it))
                    }
                } catch (e: FileNotFoundException) {
                    Toast.makeText(context, "图片不存在", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            }

            1 -> { // wechat
                intent.component = wxComp
                intent.type = "image/*"
                intent.action = Intent.ACTION_SEND
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // File(imageUrl) supplies both the absolute path for insertImage and the display
                // name, which is the last path segment.
                val imageFile = File(imageUrl)
                var imageUri: Uri? = null
                // From N on, file:// URIs can't be shared, so the image goes through the media store
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                      try {
                          // Where the insert returns null or the file is missing, imageUri stays
                          // null.
                          imageUri = MediaStore.Images.Media.insertImage(
                              context.contentResolver,
                              imageFile.absolutePath, imageFile.name, null
                          )?.let { Uri.parse(it) }
                      } catch (e: FileNotFoundException) {
                          Toast.makeText(context, "图片不存在", Toast.LENGTH_SHORT).show()
                          e.printStackTrace()
                      }
                }else{
                    imageUri = Uri.fromFile(imageFile)
                }
                // Runs on both branches, so EXTRA_STREAM is set even when imageUri is null.
                intent.putExtra(Intent.EXTRA_STREAM, imageUri)
            }
        }
        return intent
    }

    /**
     * Matches the work QQ builder, including the NEW_TASK flag, but carries the profile message.
     */
    private fun buildQQFriendIntent(context: Context, pepperProfile: PepperProfile): Intent {
        val comp = ComponentName(PKG_QQ, "com.tencent.mobileqq.activity.JumpActivity")
        val intent = Intent()
        intent.component = comp
        intent.type = "text/plain"
        intent.action = Intent.ACTION_SEND;
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Intent.EXTRA_TEXT, buildShareMessage(context, pepperProfile))
        return intent
    }

    /**
     * The QZone builders send only the raw workName or account name, not the formatted message
     * with its URL.
     */
    private fun buildQZoneIntent(context: Context, pepperWork: PepperWork): Intent {
        val comp = ComponentName(PKG_QZONE, "com.qzonex.module.operation.ui.QZonePublishMoodActivity")
        val intent = Intent()
        intent.component = comp
        intent.type = "text/plain"
        intent.action = Intent.ACTION_SEND;
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Intent.EXTRA_TEXT, pepperWork.workName)
        return intent
    }

    /**
     * Same as the work QZone builder except that the text is pepperProfile.account.name.
     */
    private fun buildQZoneIntent(context: Context, pepperProfile: PepperProfile): Intent {
        val comp = ComponentName(PKG_QZONE, "com.qzonex.module.operation.ui.QZonePublishMoodActivity")
        val intent = Intent()
        intent.component = comp
        intent.type = "text/plain"
        intent.action = Intent.ACTION_SEND;
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Intent.EXTRA_TEXT, pepperProfile.account.name)
        return intent
    }

    /**
     * Unlike the QQ builders, no NEW_TASK flag is set. The component can be set after the extras
     * because nothing reads the intent until startActivity.
     */
    private fun buildWeiboIntent(context: Context, pepperWork: PepperWork): Intent {
        val comp = ComponentName(PKG_WEIBO, "com.sina.weibo.composerinde.ComposerDispatchActivity")
        val intent = Intent()
        intent.type = "text/plain"
        intent.action = Intent.ACTION_SEND;
        intent.putExtra(Intent.EXTRA_TEXT, buildShareMessage(context, pepperWork))
        intent.component = comp
        return intent
    }

    /**
     * Same structure as the work Weibo builder, but built from buildShareMessage(context,
     * pepperProfile).
     */
    private fun buildWeiboIntent(context: Context, pepperProfile: PepperProfile): Intent {
        val comp = ComponentName(PKG_WEIBO, "com.sina.weibo.composerinde.ComposerDispatchActivity")
        val intent = Intent()
        intent.type = "text/plain"
        intent.action = Intent.ACTION_SEND;
        intent.putExtra(Intent.EXTRA_TEXT, buildShareMessage(context, pepperProfile))
        intent.component = comp
        return intent
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is absent, which is caught
     * and returned as false. The null check also handles a null return, so either way a missing
     * app reads as not installed, and a stack trace is printed for each missing package.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val pm: PackageManager = context.packageManager
        return try {
            val info: PackageInfo? = pm.getPackageInfo(packageName, 16384)
            info != null
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }
}
