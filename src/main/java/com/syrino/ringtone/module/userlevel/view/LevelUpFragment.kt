/*
 * Shows a full-screen level-up dialog with the signed-in account's avatar and name and a title
 * built from the current level name, each loaded through its own view model. Two observers started
 * in onViewCreated fill the views and cache the profile and level name in fields. The share button
 * reads those fields, so it only opens the share sheet after both loads have succeeded. The close
 * button and a successful share both dismiss the dialog.
 */
package com.syrino.ringtone.module.userlevel.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.module.common.ShareDialogFragment
import com.syrino.ringtone.module.profile.viewmodel.ProfileViewModel
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel
import com.syrino.ringtone.utils.AccountUtils

class LevelUpFragment: DialogFragment() {

    /**
     * Level name from the last successful level load. It is null until then and feeds both the
     * title text and the share sheet.
     */
    private var upgradeLevel: String? = null
    /**
     * Profile from the last successful profile load. It stays null when no account is signed in.
     */
    private var profile: PepperProfile? = null
    private val profileViewModel: ProfileViewModel by viewModels()
    private val pointViewModel: PointViewModel by viewModels()




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is created, or the full-screen theme
        // would not apply.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_level_up, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val close = requireView().findViewById<AppCompatImageView>(R.id.close)
        close.setOnClickListener {
            dismiss()
        }


        val shareLevelUpButton = requireView().findViewById<AppCompatButton>(R.id.shareLevelUpButton)
        shareLevelUpButton.setOnClickListener {
            // Both values are filled only by the observers below, so nothing is shared until the
            // profile and level loads have succeeded.
            val level = upgradeLevel ?: return@setOnClickListener
            val sharedProfile = profile ?: return@setOnClickListener
            // Both arguments are already non-null here, narrowed by the early returns above.
            val shareDialogFragment = ShareDialogFragment.newInstance(level,sharedProfile)
            // The sheet is shown through the activity's fragment manager, so it stays up after the
            // dismiss() below closes this dialog.
            shareDialogFragment.show(
                requireActivity().supportFragmentManager, "share_modal_bottom_sheet")
            dismiss()
        }


        // Load the avatar and name of the signed-in account
        val id = AccountUtils.getCurrentAccountId(requireContext())
        // An id of -1 means no account is signed in. The profile load is skipped, the avatar and
        // name keep their layout defaults, and sharing stays disabled.
        if (id != -1L) {
                // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
                // the requireView() calls inside never run without a view.
                profileViewModel.getProfileByAccountId(requireContext(),id).observe(viewLifecycleOwner) {
                    when (it.status) {
                        // Loading and error states change nothing; the views simply keep whatever
                        // they showed before.
                        Status.LOADING -> {
                        }
                        Status.SUCCESS -> {
                            if (it.data != null) {
                                profile = it.data.pepperProfile
                                val avatar =
                                    requireView().findViewById<SimpleDraweeView>(R.id.avatar)
                                avatar.setImageURI(it.data.pepperProfile.account.avatar)
                                val upgradeUserName =
                                    requireView().findViewById<TextView>(R.id.upgradeUserName)
                                upgradeUserName.text = it.data.pepperProfile.account.name
                            }
                        }
                        Status.ERROR -> {

                        }
                    }
                }
        }

        // Load the new level name for the title
        pointViewModel.getUserLevelDetail(requireContext()).observe(viewLifecycleOwner) {
            when (it.status) {
                Status.LOADING -> {
                }
                Status.SUCCESS -> {
                    if (it.data != null) {

                        upgradeLevel = it.data.levelName
                        val upgradeLevelTitle = requireView().findViewById<TextView>(R.id.levelUpTitle)

                        // The level name is substituted into the user_level_up format string. For
                        // a level named "Gold", the title becomes that template with "Gold" filled
                        // in.
                        val result = this.resources.getString(R.string.user_level_up,upgradeLevel)
                        upgradeLevelTitle.text = result
                    }
                }
                Status.ERROR -> {

                }
            }
        }

    }
    companion object {
        @JvmStatic
        fun newInstance() =   LevelUpFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
