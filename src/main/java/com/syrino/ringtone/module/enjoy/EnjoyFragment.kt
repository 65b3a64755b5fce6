/*
 * Builds the Enjoy home screen: once the view exists, it attaches click listeners to cards and
 * rows in the layout, and each listener opens a tool screen. Most listeners first ask for runtime
 * permissions through PermissionX. The tool launches only when every requested permission is
 * granted; otherwise a rationale toast is shown. The filter, editor, upload, extract and optimize
 * entries need storage access, the recorder needs microphone access, and the separate card only
 * shows a dialog. The private helpers make the launch calls, and two of them pass mode constants
 * from EnjoyFragmentKt to the shared UploadAudioActivity.
 */
package com.syrino.ringtone.module.enjoy

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.permissionx.guolindev.PermissionX
import com.syrino.ringtone.R
import com.syrino.ringtone.module.enjoy.view.RecordActivity
import com.syrino.ringtone.module.enjoy.view.UploadAudioActivity
import com.syrino.ringtone.module.enjoy.view.UploadLocalAudioFragment
import com.syrino.ringtone.module.extract.view.ExtractFragment
import com.syrino.ringtone.module.filter.view.VariableFilterActivity
import com.syrino.ringtone.utils.DialogUtils
import com.syrino.ringtone.utils.ToastUtils

/**
 * 乐趣首页 Enjoy
 */
class EnjoyFragment : Fragment(R.layout.fragment_enjoy) {


    /**
     * The layout given to the Fragment constructor is already inflated here, so requireView()
     * returns it. Each click re-runs its permission request, so a denial is asked again on the
     * next tap.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().apply {
            findViewById<MaterialCardView>(R.id.variableMusicFilter).setOnClickListener {
                // PermissionX is initialised with this fragment, so the grant result comes back to
                // the lambda below on this fragment.
                PermissionX.init(this@EnjoyFragment)
                    .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            // allGranted is true only when both read and write storage are
                            // granted. Denying either one takes the toast branch instead.
                            chooseVariableFilter()
                        } else {
                            ToastUtils.show(
                                requireContext(),
                                R.string.read_ext_permission_rational
                            )
                        }
                    }
            }
            findViewById<MaterialCardView>(R.id.audioEditor).setOnClickListener {
                PermissionX.init(this@EnjoyFragment)
                    .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            chooseAudioEditor()
                        } else {
                            ToastUtils.show(
                                requireContext(),
                                R.string.read_ext_permission_rational
                            )
                        }
                    }
            }
            findViewById<LinearLayout>(R.id.uploadMusic).setOnClickListener {
                PermissionX.init(this@EnjoyFragment)
                    .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            uploadLocalAudio()
                        } else {
                            ToastUtils.show(
                                requireContext(),
                                R.string.read_ext_permission_rational
                            )
                        }
                    }
            }
            findViewById<LinearLayout>(R.id.extractMusic).setOnClickListener {
                PermissionX.init(this@EnjoyFragment)
                    .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            // The extract screen is a fragment shown on the activity's fragment
                            // manager with an empty tag, not an activity started by intent.
                            ExtractFragment.newInstance()
                                .show(requireActivity().supportFragmentManager, "")
                        } else {
                            ToastUtils.show(
                                requireContext(),
                                R.string.read_ext_permission_rational
                            )
                        }
                    }
            }
            findViewById<LinearLayout>(R.id.recordAudio).setOnClickListener {
                // Recording asks only for RECORD_AUDIO, and a denial shows its own rationale
                // string rather than the storage one.
                PermissionX.init(this@EnjoyFragment)
                    .permissions(
                        Manifest.permission.RECORD_AUDIO
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            startActivity(RecordActivity.newIntent(requireContext()))
                        } else {
                            ToastUtils.show(
                                requireContext(),
                                R.string.record_permission_rational
                            )
                        }
                    }
            }
            findViewById<MaterialCardView>(R.id.soundOptimize).setOnClickListener {
                PermissionX.init(this@EnjoyFragment)
                    .permissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            chooseSoundOptimize()
                        } else {
                            ToastUtils.show(
                                requireContext(),
                                R.string.read_ext_permission_rational
                            )
                        }
                    }
            }
            findViewById<MaterialCardView>(R.id.separate).setOnClickListener {
                // This entry asks for no permission and opens nothing; it only shows the dialog
                // built by DialogUtils.
                DialogUtils.createDevelopingHintDialog(requireContext()).show()
            }
        }
    }

    private fun uploadLocalAudio() {
        // The sheet is shown on the activity's supportFragmentManager, not childFragmentManager,
        // so it belongs to the activity.
        UploadLocalAudioFragment.newInstance(2, 0).show(
            requireActivity().supportFragmentManager,
            ""
        )
    }

    /**
     * The filter opens VariableFilterActivity directly with a plain intent, so the VARIABLE_FILTER
     * mode constant is not used on this path.
     */
    private fun chooseVariableFilter() {
        startActivity(
            Intent(
                requireContext(),
                VariableFilterActivity::class.java
            )
        )
    }

    private fun chooseAudioEditor() {
        // UploadAudioActivity serves both the editor and the optimize entries, told apart only by
        // the mode passed: AUDIO_EDITOR (2) here and SOUND_OPTIMIZE (3) below.
        startActivity(UploadAudioActivity.newIntent(requireContext(), AUDIO_EDITOR))
    }

    private fun chooseSoundOptimize() {
        startActivity(UploadAudioActivity.newIntent(requireContext(), SOUND_OPTIMIZE))
    }

}
