/*
 * Holds the SharedPrefs key names together with the default each reader passes next to them, as
 * EnableDebugActivity does with SharedPrefsUtils.getBoolean. Keys without a default here (android
 * id, uuid, check-in date) take whatever default the caller gives. Readers and writers must use
 * the same constant for a value to round-trip; changing a key string leaves values stored under
 * the old name unread.
 */
package com.syrino.ringtone.module.setting

//SharedPrefs使用契约类（contract），用于定义常用的key和默认值的常量
object SharedPrefsContract {
    //是否启用调试选项
    const val KEY_DEBUG_OPTIONS_ENABLED = "key_debug_options_enabled"
    /**
     * Debug options stay off until EnableDebugActivity stores true.
     */
    const val DEFAULT_DEBUG_OPTIONS_ENABLED = false

    //是否启用多渠道
    const val KEY_DEBUG_CHANNEL_ENABLED = "key_debug_channel_enabled"
    const val DEFAULT_DEBUG_CHANNEL_ENABLED = false

    //唯一设备id
    const val KEY_ANDROID_ID = "android_id"

    //uuid唯一设备id
    const val KEY_UUID = "uuid"

    //播放引导状态
    const val KEY_PLAYER_GUIDE = "play_guide"
    const val DEFAULT_PLAYER_GUIDE = false

    //用户的等级
    const val KEY_USER_LEVEL = "user_level"
    /**
     * A read returns -1 when no level has been stored.
     */
    const val DEFAULT_USER_LEVEL = -1

    //隐私政策是否已读
    const val KEY_PRIVACY_POLICY_READ = "privacy_policy_read"
    const val DEFAULT_PRIVACY_POLICY_READ = false

    //当前帐号id
    const val KEY_CURRENT_ACCOUNT_ID = "current_account_id"
    /**
     * A read returns -1L when no account id has been stored.
     */
    const val DEFAULT_CURRENT_ACCOUNT_ID = -1L

    //当前帐号热度
    const val KEY_CURRENT_ACCOUNT_HEAT = "current_account_heat"
    const val DEFAULT_CURRENT_ACCOUNT_HEAT = 0L

    //帐号token
    const val KEY_CURRENT_ACCOUNT_TOKEN = "current_account_token"
    /**
     * A missing token reads as this fixed non-empty text, not as an empty string.
     */
    const val DEFAULT_CURRENT_ACCOUNT_TOKEN = "no_current_account"

    //帐号邀请码
    const val KEY_CURRENT_ACCOUNT_INVITATION_CODE = "current_account_invitation_code"
    const val DEFAULT_CURRENT_ACCOUNT_INVITATION_CODE = "--------"

    //每日签到的日期与帐号
    const val DAILY_CHECK_IN_DATE = "daily_check_in_date"
    const val DAILY_ACCOUNT_ID = "daily_account_id"
    /**
     * A read returns -1L when no check-in account id has been stored.
     */
    const val DEFAULT_DAILY_ACCOUNT_ID = -1L

    //当前帐号的竖屏保存状态
    const val KEY_CURRENT_ACCOUNT_SAVE_PORTRAIT_STATE = "current_account_save_portrait_state"
    const val DEFAULT_SAVE_PORTRAIT_STATE = true

    //首次下载是否分享
    const val SHARE_FIRST_DOWNLOAD = "share_first_download"
    const val DEFAULT_SHARE_FIRST_DOWNLOAD = false

    //下载余额
    const val KEY_DOWNLOAD_BALANCE = "download_balance"
    /**
     * A read returns -1 when no balance has been stored, which keeps a missing balance apart from
     * a stored 0.
     */
    const val DEFAULT_DOWNLOAD_BALANCE = -1

}
