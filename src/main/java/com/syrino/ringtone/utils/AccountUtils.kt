/*
 * Keeps track of the signed-in account: its id and token live in shared preferences, and its
 * profile lives in the app database under that id. The id -1 means no one is logged in, and every
 * profile read checks for it before touching the database. Profile reads add the heat value and
 * invitation code from preferences to the stored profile to build a PepperProfileEx. Login writes
 * the token first through saveAccountToken, then saveProfileEx stores the profile, and logOut
 * clears the token last.
 */
package com.syrino.ringtone.utils

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.database.AppDatabase
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.auth.AccountToken
import com.syrino.ringtone.module.login.view.LoginActivity
import com.syrino.ringtone.module.login.view.TYPE_NORMAL_LOGIN
import kotlinx.coroutines.Dispatchers

object AccountUtils {

    /**
     * Returns true when no one is logged in and the login screen was launched, so callers can stop
     * what they were doing; returns false and starts nothing when an account is already present.
     */
    fun requireLogin(context: Context): Boolean {
        return if (!isLoggedIn(context)) {
            context.startActivity(
                LoginActivity.newIntent(context, TYPE_NORMAL_LOGIN)
            )
            true
        } else {
            false
        }
    }

    fun saveAccountPortraitState(state: Boolean, context: Context) {
        SharedPrefsUtils.putBoolean("current_account_save_portrait_state", state, context)
    }

    fun getAccountPortraitState(context: Context): Boolean {
        // Defaults to true when nothing has been stored, which matches the value logOut writes
        // back.
        return SharedPrefsUtils.getBoolean("current_account_save_portrait_state", true, context)
    }

    fun isLoggedIn(context: Context): Boolean {
        // Logged in means a stored id other than -1; an id saved as -1 counts the same as no
        // stored id.
        return !(getCurrentAccountId(context) == -1L)
    }

    fun saveAccountToken(token: AccountToken, context: Context) {
        SharedPrefsUtils.putLong("current_account_id", token.accountId, context)
        SharedPrefsUtils.putString("current_account_token", token.token, context)
    }

    /**
     * The profile row is updated only for a logged-in account, but heat and invitation code are
     * written to preferences in either case.
     */
    suspend fun saveProfileEx(pepperProfileEx: PepperProfileEx, context: Context) {
        val currentAccountId = getCurrentAccountId(context)
        if (currentAccountId != -1L) {
            AppDatabase.getInstance(context)?.profileDao()?.updateCurrentProfile(
                currentAccountId,
                pepperProfileEx.pepperProfile
            )
        }
        SharedPrefsUtils.putLong("current_account_heat", pepperProfileEx.accountHeat, context)
        SharedPrefsUtils.putString(
            "current_account_invitation_code",
            pepperProfileEx.invitationCode,
            context
        )
    }

    fun getCurrentAccountId(context: Context): Long {
        return SharedPrefsUtils.getLong("current_account_id", -1, context)
    }

    fun getCurrentAccountToken(context: Context): String? {
        val str =
            SharedPrefsUtils.getString("current_account_token", "no_current_account", context)
        // The stored sentinel and a missing key both come back as null, so logOut's token write
        // makes this method return null.
        return if (str == "no_current_account") null else str
    }

    suspend fun getCurrentAccountAvatar(context: Context): String? {
        val accountId = getCurrentAccountId(context)
        if (accountId == -1L) return null
        val database = AppDatabase.getInstance(context) ?: return null
        val currentProfile = database.profileDao().getProfileByAccountId(accountId)
        return currentProfile?.account?.avatar
    }

    suspend fun getCurrentAccountName(context: Context): String? {
        val accountId = getCurrentAccountId(context)
        if (accountId == -1L) return null
        val database = AppDatabase.getInstance(context) ?: return null
        val currentProfile = database.profileDao().getProfileByAccountId(accountId)
        return currentProfile?.account?.name
    }

    suspend fun getCurrentAccountSignature(context: Context): String? {
        val accountId = getCurrentAccountId(context)
        if (accountId == -1L) return null
        val database = AppDatabase.getInstance(context) ?: return null
        val currentProfile = database.profileDao().getProfileByAccountId(accountId)
        return currentProfile?.signature
    }

    /**
     * Emits loading first, then error when logged out; if the database instance or the profile row
     * is missing it emits nothing more, so observers are left on the loading value.
     */
    fun getCurrentAccountProfileResource(context: Context): LiveData<Resource<PepperProfileEx?>> {
        return liveData(context = Dispatchers.IO) {
            emit(Resource.loading(null))
            val accountId = getCurrentAccountId(context)
            if (accountId == -1L) {
                emit(Resource.error("Error Getting Profile", null))
                return@liveData
            }
            // Heat falls back to 0 and the invitation code to "--------" when preferences hold
            // nothing; the elvis below covers a null from getString.
            val accountHeat = SharedPrefsUtils.getLong("current_account_heat", 0, context)
            val invitationCode = SharedPrefsUtils.getString(
                "current_account_invitation_code",
                "--------",
                context
            )
            val database = AppDatabase.getInstance(context) ?: return@liveData
            val currentProfile = database.profileDao().getProfileByAccountId(accountId)
            if (currentProfile != null) {
                emit(
                    Resource.success(
                        PepperProfileEx(
                            currentProfile,
                            accountHeat,
                            invitationCode ?: "--------"
                        )
                    )
                )
            }
        }
    }

    /**
     * Same lookup as the LiveData versions, returned directly; any missing piece (id, database or
     * row) gives null.
     */
    suspend fun getCurrentAccountProfileSuspend(context: Context): PepperProfileEx? {
        val accountId = getCurrentAccountId(context)
        if (accountId == -1L) return null
        val accountHeat = SharedPrefsUtils.getLong("current_account_heat", 0, context)
        val invitationCode = SharedPrefsUtils.getString(
            "current_account_invitation_code",
            "--------",
            context
        )
        val database = AppDatabase.getInstance(context) ?: return null
        val currentProfile = database.profileDao().getProfileByAccountId(accountId)
        if (currentProfile != null) {
            return PepperProfileEx(currentProfile, accountHeat, invitationCode ?: "--------")
        }
        return null
    }

    /**
     * Emits null only for a logged-out account; a missing database or profile row ends the block
     * with no emission at all.
     */
    fun getCurrentAccountProfile(context: Context): LiveData<PepperProfileEx?> {
        return liveData(context = Dispatchers.IO) {
            val accountId = getCurrentAccountId(context)
            if (accountId == -1L) {
                emit(null)
                return@liveData
            }
            val accountHeat = SharedPrefsUtils.getLong("current_account_heat", 0, context)
            val invitationCode = SharedPrefsUtils.getString(
                "current_account_invitation_code",
                "--------",
                context
            )
            val database = AppDatabase.getInstance(context) ?: return@liveData
            val currentProfile = database.profileDao().getProfileByAccountId(accountId)
            if (currentProfile != null) {
                emit(
                    PepperProfileEx(
                        currentProfile,
                        accountHeat,
                        invitationCode ?: "--------"
                    )
                )
            }
        }
    }

    /**
     * Order matters: the portrait state is reset and the profile row deleted while the id is still
     * readable, and only then is the token overwritten so isLoggedIn turns false. If getInstance
     * returns null, the method returns before that write and the account stays logged in.
     */
    suspend fun logOut(context: Context) {
        if (!isLoggedIn(context)) return
        val accountId = getCurrentAccountId(context)
        saveAccountPortraitState(true, context)
        val database = AppDatabase.getInstance(context) ?: return
        database.profileDao().deleteProfileByAccountId(accountId)
        // Writing -1 and "no_current_account" puts back the same defaults that getCurrentAccountId
        // and getCurrentAccountToken treat as logged out.
        saveAccountToken(
            AccountToken(
                -1,
                "no_current_account",
                false,
                false
            ),
            context
        )
    }

}
