/*
 * Shows a bottom sheet with two swipeable tabs: online extraction and local video upload. A
 * ViewPager2 holds the pages, a FragmentStateAdapter creates them and a TabLayoutMediator labels
 * the tabs. newInstance packs a download flag, a file name and a link into the arguments, and the
 * first page receives this sheet's arguments. onStart sizes the sheet to the screen height minus
 * 56dp. After layout, it sets the peek height to that same value. The close icon dismisses the
 * sheet.
 */
package com.syrino.ringtone.module.extract.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R
import com.syrino.ringtone.module.enjoy.view.UploadLocalVideoFragment
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PxUtils

/**
 * Bundle keys under which newInstance stores its values, so the first tab's page can read them
 * from its arguments.
 */
private const val ONLINE_EXTRACT_EXT_DOWNLOAD = "online_extract_ext_download"

private const val ONLINE_EXTRACT_EXT_FILENAME = "online_extract_ext_filename"

private const val ONLINE_EXTRACT_EXT_LINK = "online_extract_ext_link"

class ExtractFragment : BottomSheetDialogFragment() {

    companion object {
        /**
         * With no arguments the flag is false and both strings are empty. res.first is stored as
         * the file name and res.second as the link.
         */
        fun newInstance(
            externalDownload: Boolean = false,
            res: Pair<String, String> = Pair("", "")
        ): ExtractFragment {
            return ExtractFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ONLINE_EXTRACT_EXT_DOWNLOAD, externalDownload)
                    putString(ONLINE_EXTRACT_EXT_FILENAME, res.first)
                    putString(ONLINE_EXTRACT_EXT_LINK, res.second)
                }
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialog
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Turns off the behavior's shape animation, so the sheet's shape doesn't animate as it
        // changes state.
        dialog.behavior.disableShapeAnimations()
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the dialog places the view itself. The container is used
        // only for layout params.
        return LayoutInflater.from(requireContext())
            .inflate(R.layout.fragment_extract, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewPager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        viewPager.apply {
            // The adapter is tied to this fragment, so the pages are child fragments and live only
            // as long as the sheet.
            adapter = object : FragmentStateAdapter(this@ExtractFragment) {
                override fun getItemCount(): Int {
                    return 2
                }

                override fun createFragment(position: Int): Fragment {
                    return when (position) {
                        // The page's arguments are replaced with this sheet's arguments, so the
                        // download flag, file name and link reach it.
                        0 -> OnlineExtractFragment.newInstance().apply { arguments = this@ExtractFragment.arguments }
                        else -> UploadLocalVideoFragment()
                    }
                }
            }
        }

        val tab = requireView().findViewById<TabLayout>(R.id.tabLayout)
        val pager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        // Tab labels must follow the same index order as createFragment. attach() links the tabs
        // to the pager and creates them.
        TabLayoutMediator(tab, pager) { tabV, index ->
            when (index) {
                0 -> {
                    tabV.text = resources.getString(R.string.online_extract)
                }

                else -> {
                    tabV.text = resources.getString(R.string.local_video)
                }
            }
        }.attach()


        val close = requireView().findViewById<AppCompatImageView>(R.id.close)
        close.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Assigned only inside the post callback in onStart, so it stays null until the first layout
     * pass runs.
     */
    private var mBehavior: BottomSheetBehavior<*>? = null

    override fun onStart() {
        super.onStart()

        // The dialog is nullable here, so every access is guarded.
        val win = (dialog as BottomSheetDialog?)?.window
        win?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        var dialogHeight = 0
        if (dialog != null) {
            val bottomSheet =
                (dialog as BottomSheetDialog).delegate.findViewById<View>(R.id.design_bottom_sheet)
            // Example: a 2340px screen at density 3 gives 2340 − 168 = 2172px for the sheet.
            val windowHeight = requireContext().resources.displayMetrics.heightPixels
            val statusBarHeight = requireContext().resources.getDimensionPixelSize(
                requireContext().resources.getIdentifier("status_bar_height", "dimen", "android")
            )

            val toolbarHeight = PxUtils.dip2px(requireContext(), 56f)
            dialogHeight = windowHeight - toolbarHeight
            // The status bar height and this margin are only written to the log and don't affect
            // the size.
            val marginHeight = PxUtils.dip2px(requireContext(), 24f)
            val message =
                "高度信息：$windowHeight $statusBarHeight $marginHeight $dialogHeight"
            LogUtils.d(message)
            if (bottomSheet != null && bottomSheet.layoutParams != null) {
                // The height is written straight into the sheet's layout params. If no sheet view
                // or params are found, the default size stays.
                bottomSheet.layoutParams.height = dialogHeight
            }
        }

        // The sheet's behavior is only attached once the view is laid out in its parent
        view?.post {
            // The fragment's view sits inside the design_bottom_sheet frame. That frame's
            // CoordinatorLayout params carry the BottomSheetBehavior.
            val parent = requireView().parent as View
            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            mBehavior = params.behavior as BottomSheetBehavior<*>?
            mBehavior?.let {
                // Peek height equals the sheet height, so the collapsed state shows the whole
                // sheet. If the dialog was null, this sets it to 0.
                it.peekHeight = dialogHeight
            }
        }
    }

}
