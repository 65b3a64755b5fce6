/*
 * Hosts the settings screen: the activity sets up a toolbar with an up arrow, places a
 * SettingsFragment in the settings container and wires the log-out button. The fragment inflates
 * the preference tree and caches its rows by key. It sends nickname, signature and avatar edits
 * through the activity-scoped ProfileViewModel, and observes the returned LiveData to roll back or
 * refresh those rows. The debug category and both debug switches are re-read from shared
 * preferences on creation, on each resume and whenever the debug-options switch changes. Log-out
 * work runs off the main thread, then MainActivity is started as a fresh task.
 */
package com.syrino.ringtone.module.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.activityViewModels
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.google.android.material.button.MaterialButton
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.module.setting.preference.AvatarPreference
import com.syrino.ringtone.module.setting.preference.MyEditTextPreference
import com.umeng.message.PushAgent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.module.umeng.util.UmengUtils
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.ToastUtils

class PepperSettingsActivity : AppCompatActivity(R.layout.activity_settings) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.toolbar).let {
            setSupportActionBar(it)
        }

        // Replace runs on every onCreate, including after a configuration change, so a new
        // SettingsFragment takes the place of any restored one in the container.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.arrow_back)

        findViewById<MaterialButton>(R.id.logOutButton).setOnClickListener(LogOutClickListener(this))

    }


    /**
     * The up arrow only finishes this activity rather than navigating to a parent; every other
     * item falls back to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Keeps the activity so it can read the stored account id, show the toast and start the next
     * activity from the background coroutine.
     */
    class LogOutClickListener(private val activity: PepperSettingsActivity): View.OnClickListener{
        override fun onClick(v: View?){
            GlobalScope.launch (Dispatchers.IO){
                // -1 is the default when no account id is stored and marks the no-account case
                // checked below.
                val currentAccountId = SharedPrefsUtils.getLong("current_account_id", -1, activity)
                val pushAgent = PushAgent.getInstance(activity)
                if (currentAccountId != -1L) {
                    // The push alias is the account id as text, so it can only be removed while
                    // the id is known; the callback ignores the result.
                    pushAgent.deleteAlias(currentAccountId.toString(), UmengUtils.ALIAS_TYPE) { _, _ -> }
                }

                // Runs on the IO dispatcher before any UI work, so the toast and restart happen
                // only after logOut returns.
                AccountUtils.logOut(activity)

                withContext(Dispatchers.Main) {
                    ToastUtils.show(activity, R.string.logged_out)

                    // Because the task is cleared, this settings activity is removed too, and Back
                    // from MainActivity cannot return here.
                    val intent = Intent(activity, MainActivity::class.java).apply {
                        // Clear activity stack
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    activity.startActivity(intent)
                }
            }

        }
    }


    /**
     * Rows are looked up by key after inflation; a field stays null if the XML has no such key,
     * which is why every use goes through a safe call.
     */
    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Taken from the host activity's ViewModel store, so it is the same instance the activity
         * and its other fragments get.
         */
        private val viewModel by activityViewModels<ProfileViewModel>()

        private var nicknamePreference: MyEditTextPreference? = null

        private var signaturePreference: MyEditTextPreference? = null

        private var avatarPreference: AvatarPreference? = null

        private var notificationSwitch: SwitchPreference? = null

        /**
         * Kept while removed from the screen so updateDebugPreferences can add the same category
         * back.
         */
        private var debugCategory: PreferenceCategory? = null

        private var debugOptionsSwitch: SwitchPreference? = null

        private var debugChannelSwitch: SwitchPreference? = null

        private var logoutPreference: Preference? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            nicknamePreference = findPreference("pref_key_nickname")
            signaturePreference = findPreference("pref_key_signature")
            avatarPreference = findPreference("pref_key_avatar")
            notificationSwitch = findPreference("pref_key_notification")
            debugCategory = findPreference("pref_category_debug")
            debugOptionsSwitch = findPreference("key_debug_options_enabled")
            debugChannelSwitch = findPreference("key_debug_channel_enabled")
            logoutPreference = findPreference("pref_key_logout")

            // Runs after the rows are cached so the debug category starts in its stored state.
            updateDebugPreferences()

            // The pick result returns in onActivityResult under the same request code.
            avatarPreference?.setOnPreferenceClickListener {
                val intent = Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT)
                // 54321 is the request code of the avatar image pick
                startActivityForResult(Intent.createChooser(intent, "选择头像"), 54321)
                return@setOnPreferenceClickListener true
            }

            // Both text rows share saveProfileText, whose true result lets the new text show at
            // once and be reverted later on a server error.
            nicknamePreference?.setOnPreferenceChangeListener { preference, newValue ->
                saveProfileText(preference as MyEditTextPreference, newValue as String)
            }
            signaturePreference?.setOnPreferenceChangeListener { preference, newValue ->
                saveProfileText(preference as MyEditTextPreference, newValue as String)
            }

            // Setting isChecked first stores the new value through the Preference store, because
            // updateDebugPreferences shows or hides the category and resets both switches from the
            // stored flags rather than from newValue.
            debugOptionsSwitch?.setOnPreferenceChangeListener { preference, newValue ->
                (preference as SwitchPreference).isChecked = newValue as Boolean
                updateDebugPreferences()
                return@setOnPreferenceChangeListener true
            }
        }

        /**
         * Handles only the avatar pick: request code 54321, RESULT_OK and a non-null intent
         * carrying a URI; a cancelled chooser or any other request is ignored.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == 54321 && resultCode == Activity.RESULT_OK && data != null) {
                // The upload result is observed with the fragment as owner; notifyChanged rebinds
                // the avatar row, which reloads the image, only when a status with ordinal 0
                // arrives, so this check depends on the declaration order of Status.
                data.data?.let { imageUri ->
                    viewModel.changeAvatar(requireContext(), imageUri).observe(this) { response ->
                        if (response.status.ordinal == 0) {
                            avatarPreference?.notifyChanged()
                        }
                    }
                }
            }
        }

        // Saves the nickname or signature to the server; on an error the row keeps its old text.
        private fun saveProfileText(preference: MyEditTextPreference, text: String): Boolean {
            // Captured before the change is applied so it can be restored if the save fails.
            val old = preference.text
            // The current profile is fetched first because both saves need its pepperProfile; a
            // null emission saves nothing. Identity with nicknamePreference selects the nickname
            // save, and any other row is treated as the signature.
            viewModel.getCurrentProfile(requireContext()).observe(this) { ex ->
                ex ?: return@observe
                (if (preference === nicknamePreference) viewModel.saveProfileNickName(requireContext(), ex.pepperProfile, text)
                else viewModel.saveProfileSignature(requireContext(), ex.pepperProfile, text)).observe(this) {
                    // Only ERROR rolls back, showing the server message; other statuses leave the
                    // new text in place.
                    if (it.status == Status.ERROR) {
                        ToastUtils.show(requireContext(), it.msg)
                        preference.text = old
                    }
                }
            }
            // The save runs asynchronously, so the change is accepted before its outcome is known.
            return true
        }

        // Clears the start padding of every nested view group that has children
        fun applyEndPaddingRecursively(view: View?) {
            if (view is ViewGroup) {
                view.children.forEach {
                    // Recursion is depth-first, so inner groups are handled before their parents;
                    // the parent reset repeats once per child but keeps top, end and bottom
                    // padding.
                    applyEndPaddingRecursively(it)
                    view.setPaddingRelative(0, view.paddingTop, view.paddingEnd, view.paddingBottom)
                }
            }
        }

        /**
         * Both flags default to false, so with nothing stored the debug category is removed and
         * both switches are shown unchecked.
         */
        private fun updateDebugPreferences() {
            if (SharedPrefsUtils.getBoolean("key_debug_options_enabled", false, requireContext())) {
                debugCategory?.let {
                    preferenceScreen.addPreference(it)
                }
            } else {
                debugCategory?.let {
                    preferenceScreen.removePreference(it)
                }
            }
            debugOptionsSwitch?.isChecked = SharedPrefsUtils.getBoolean("key_debug_options_enabled", false, requireContext())
            debugChannelSwitch?.isChecked = SharedPrefsUtils.getBoolean("key_debug_channel_enabled", false, requireContext()
            )
        }

        /**
         * Re-syncs when the screen returns, so flags changed while it was in the background are
         * shown.
         */
        override fun onResume() {
            super.onResume()
            updateDebugPreferences()
        }
    }
}
