/*
 * Shows a bottom sheet with a grid of share targets for either a work or a profile, taken from the
 * fragment arguments. onCreate reads the arguments, and onCreateView uses the dialog type to pick
 * one of two layouts. onViewCreated then builds the adapter, asks the activity-scoped view model
 * for targets and pushes each emitted list into the adapter. In the normal layout with a work, it
 * also shows the title and a Fresco-loaded cover whose palette tints the card. Tapping an
 * installed target runs its action, stores a preference flag, reports the share state to the view
 * model and dismisses the sheet.
 */
package com.syrino.ringtone.module.common

import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.BasePostprocessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.ShareTargetItem
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.ShareSheetRecyclerAdapter
import com.syrino.ringtone.module.common.viewmodel.ShareSheetViewModel
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.ToastUtils

private const val ARG_WORK = "ringtone"
private const val ARG_PROFILE = "profile"

/**
 * Argument key for the layout choice; any value other than SHARE_DIALOG_NORMAL selects the
 * download-limit layout.
 */
private const val SHARE_DIALOG_TYPE = "share_dialog_type"
const val SHARE_DIALOG_NORMAL = 0
const val SHARE_DIALOG__DOWNLOAD = 1

/**
 * Use the [ShareBottomSheetFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ShareBottomSheetFragment : BottomSheetDialogFragment() {

    private var ringtone: PepperWork? = null
    private var adapter: ShareSheetRecyclerAdapter? = null
    /**
     * Assigned only when the profile argument is present; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userProfile: PepperProfile
    /**
     * Default 0 equals SHARE_DIALOG_NORMAL, so a sheet built without a type uses the normal
     * layout.
     */
    private var shareDialogType = 0

    private val shareSheetViewModel: ShareSheetViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Keeps the sheet's shape from animating as the behavior changes state.
        dialog.behavior.disableShapeAnimations()

        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            getSerializable(ARG_WORK)?.let {
                ringtone = it as PepperWork
            }
            // getInt returns 0 when the key is absent, as with the profile factory, which gives
            // the normal type.
            shareDialogType = getInt(SHARE_DIALOG_TYPE)
            getSerializable(ARG_PROFILE)?.let {
                userProfile = it as PepperProfile
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return if (shareDialogType == SHARE_DIALOG_NORMAL) {
            inflater.inflate(com.syrino.ringtone.R.layout.fragment_share_bottom_sheet, container, false)
        } else {
            inflater.inflate(com.syrino.ringtone.R.layout.layout_share_dialog_download_limit, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts with an empty list so the adapter exists before the blocks below set its work or
        // profile; until then the adapter?. calls do nothing.
        setUpRecyclerView(arrayListOf())
        arguments?.get(ARG_WORK)?.let {
            val pepperWork = it as PepperWork
            adapter?.pepperWork = pepperWork
            // The page name is the host activity's simple class name; nothing is logged when the
            // fragment is detached.
            activity?.javaClass?.simpleName?.let { pageName ->
                FireBaseUtils.get().log(FireBaseEvent.SHARE, pepperWork, pageName)
            }
            // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
            // setTargets only reaches a live grid.
            shareSheetViewModel.getShareTargets(requireContext(), pepperWork)
                .observe(viewLifecycleOwner, { list ->
                    adapter?.setTargets(list)
                })
        }
        arguments?.get(ARG_PROFILE)?.let {
            val pepperProfile = it as PepperProfile
            adapter?.profile = pepperProfile
            shareSheetViewModel.getShareTargets(requireContext(), pepperProfile)
                .observe(viewLifecycleOwner, { list ->
                    adapter?.setTargets(list)
                })
        }

        Log.d("ShareSheet", activity.toString())
        if (shareDialogType == SHARE_DIALOG_NORMAL) {
            // This reads the work stored on the adapter above, so a profile-only sheet skips the
            // title and cover and only wires cancel.
            adapter?.pepperWork?.let { pepperWork ->
                requireView().findViewById<TextView>(com.syrino.ringtone.R.id.musicShareTitle).apply {
                    text = pepperWork.workName
                }
                val requestsBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(pepperWork.coverUrls.thumb))
                // Runs on the bitmap Fresco decodes; Palette generates the swatches asynchronously
                // and calls back later.
                val postProcessor = object : BasePostprocessor() {
                    override fun process(bitmap: Bitmap) {
                        Palette.from(bitmap).generate { palette ->
                            palette?.let {
                                // muted swatch, otherwise the first available one
                                val backgroundColor = it.mutedSwatch ?: it.swatches.firstNotNullOfOrNull {swatch ->
                                    swatch
                                }
                                // If the palette yields no swatch, the card keeps its layout
                                // color; view can be null by then, in which case no tint is
                                // applied.
                                backgroundColor?.let {
                                    view?.findViewById<MaterialCardView>(com.syrino.ringtone.R.id.shareMusicCard)
                                        ?.setCardBackgroundColor(backgroundColor.rgb)
                                }
                            }
                        }
                    }
                }
                requestsBuilder.setPostprocessor(postProcessor)
                val request = requestsBuilder.build()
                val ctrl = Fresco.newDraweeControllerBuilder().setImageRequest(request).build()

                requireView().findViewById<SimpleDraweeView>(com.syrino.ringtone.R.id.musicCardCover)
                    .setController(ctrl)
            }
            requireView().findViewById<TextView>(com.syrino.ringtone.R.id.cancel).apply {
                setOnClickListener {
                    dismiss()
                }
            }
        } else {
            // The download-limit layout gets only the cancel listener, but it must also contain
            // shareTargetsGrid, because setUpRecyclerView looks that grid up for both layouts.
            requireView().findViewById<TextView>(com.syrino.ringtone.R.id.cancel).apply {
                setOnClickListener {
                    dismiss()
                }
            }
        }
    }

    /**
     * Builds the adapter with a click callback and attaches it to the grid; it uses requireView(),
     * so it can only run once the view exists. When the action throws, the catch shows a toast and
     * dismisses, and control then still reaches setShareDialogState(true) and dismiss.
     */
    private fun setUpRecyclerView(targets: List<ShareTargetItem>) {
        adapter = ShareSheetRecyclerAdapter(targets) { shareTargetItem, _ ->
            if (shareTargetItem.installed) {
                try {
                    shareTargetItem.action.invoke()
                    SharedPrefsUtils.putBoolean("share_first_download", true, requireContext())
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtils.show(requireContext(), com.syrino.ringtone.R.string.share_failed)
                    // The flag is written back to false only when it is currently true.
                    if(SharedPrefsUtils.getBoolean("share_first_download", false, requireContext())){
                        SharedPrefsUtils.putBoolean("share_first_download", false, requireContext())
                    }
                    dismiss()
                }

                shareSheetViewModel.setShareDialogState(true)
                dismiss()
            } else {
                ToastUtils.show(requireContext(), com.syrino.ringtone.R.string.share_not_installed)
                dismiss()
            }
        }

        requireView().findViewById<RecyclerView>(com.syrino.ringtone.R.id.shareTargetsGrid).apply {
            // Four columns: for example, six targets fill one row of four and a second row of two.
            layoutManager = GridLayoutManager(this@ShareBottomSheetFragment.context, 4)
            adapter = this@ShareBottomSheetFragment.adapter
        }
    }

    override fun getTheme(): Int {
        return com.syrino.ringtone.R.style.CustomBottomSheetDialog
    }

    companion object {
        @JvmStatic
        fun newInstance(ringtone: PepperWork, type: Int = SHARE_DIALOG_NORMAL) = ShareBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_WORK, ringtone)
                putInt(SHARE_DIALOG_TYPE, type)
            }
        }

        @JvmStatic
        fun newInstance(profile: PepperProfile) = ShareBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_PROFILE, profile)
            }
        }
    }
}
