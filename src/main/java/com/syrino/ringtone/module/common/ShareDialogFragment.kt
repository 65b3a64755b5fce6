/*
 * Shows a full-screen share sheet for either a work or a user level-up. onCreate reads the
 * arguments and onCreateView picks a layout from shareType. onViewCreated then fills a poster area
 * and a grid of share targets from a view model shared with the activity. When a target is tapped,
 * storage permissions are requested first. Positions 0 and 1 draw the poster view into a PNG, wait
 * for a media scan, then start an image share intent, while other positions run the target's own
 * action. The "share_first_download" preference is set after a share starts and reset when
 * starting the permission request throws.
 */
package com.syrino.ringtone.module.common

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.drawee.view.SimpleDraweeView
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.RequestCallback
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.ShareTargetItem
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.ShareSheetRecyclerAdapter
import com.syrino.ringtone.module.common.base.BaseDialogFragment
import com.syrino.ringtone.module.common.viewmodel.ShareSheetViewModel
import com.syrino.ringtone.module.common.viewmodel.ShareUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.utils.QRCodeUtils
import com.syrino.ringtone.utils.SharedPrefsUtils
import com.syrino.ringtone.utils.ToastUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Bundle keys written by the two newInstance factories are read back in onCreate, so the key
 * strings must stay identical in both places.
 */
class ShareDialogFragment : BaseDialogFragment() {

    companion object {
        /**
         * Stores the work under "share_pepper_work". Because that key is present, onViewCreated
         * loads targets with getShareTargets instead of the image-based list.
         */
        @JvmStatic
        public fun newInstance(sharePepperWork: PepperWork): ShareDialogFragment {
            val arguments = Bundle()
            arguments.putSerializable("share_pepper_work", sharePepperWork)
            return ShareDialogFragment().apply { setArguments(arguments) }
        }

        /**
         * Puts no work in the Bundle, so sharePepperWork stays null. onViewCreated then falls back
         * to getShareTargetsWithImage, which unwraps profile with !!, so the profile put here is
         * required.
         */
        fun newInstance(levelName: String, profile: PepperProfile): ShareDialogFragment {
            val arguments = Bundle()
            arguments.putString("user_level", levelName)
            arguments.putBoolean("share_level_up", true)
            arguments.putSerializable("user_pepper_profile", profile)
            return ShareDialogFragment().apply { setArguments(arguments) }
        }
    }

    /**
     * This starts as DEFAULT_PEPPER_WORK. onCreate may change it to LEVEL_UP and onCreateView may
     * change it to MIX_PLAYER_PEPPER_WORK. Later it decides the inflated layout, how the poster is
     * filled and which view saveSharePoster captures, so it must be settled before onCreateView
     * returns.
     */
    var shareType: ShareType = ShareType.DEFAULT_PEPPER_WORK

    var sharePepperWork: PepperWork? = null

    /**
     * Created in setUpRecyclerView during onViewCreated; the LiveData observers push target lists
     * into it through a safe call.
     */
    private var adapter: ShareSheetRecyclerAdapter? = null

    private var shareLevelUp: Boolean = false

    private var userName: String? = null

    private var userLevel: String? = null

    private var profile: PepperProfile? = null

    private val shareSheetViewModel: ShareSheetViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style has to be set in onCreate, before the dialog is built, for the full-screen
        // theme to apply.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
        arguments?.let {
            it.getSerializable("share_pepper_work")?.let {
                sharePepperWork = it as PepperWork
                adapter?.pepperWork = sharePepperWork!!
            }

            // getBoolean returns false when the key is absent, so the work-only factory leaves
            // this false and skips the level-up fields.
            shareLevelUp = it.getBoolean("share_level_up")
            if (shareLevelUp) {
                userLevel = it.getString("user_level")
                shareType = ShareType.LEVEL_UP
                // Set only for the level-up factory. loadSharePoster reads it for the avatar and
                // name, and onViewCreated needs it whenever no work was passed.
                profile = (it.getSerializable("user_pepper_profile") as PepperProfile)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Works tagged "remix_player" use the activity layout; level-up sharing overrides it
        sharePepperWork?.let {
            // Each subTag is a map; a tag whose "en" entry equals "remix_player" selects the
            // activity layout. If subTags is null or empty, shareType keeps the value set in
            // onCreate.
            it.subTags?.forEach {
                if (it["en"] == "remix_player") {
                    shareType = ShareType.MIX_PLAYER_PEPPER_WORK
                }
                if (shareLevelUp) {
                    shareType = ShareType.LEVEL_UP
                }
            }
        }

        // Each of these layouts must define the IDs looked up later: cancel, shareTargetsGrid, and
        // the poster IDs used for its share type.
        return when (shareType) {
            ShareType.DEFAULT_PEPPER_WORK -> {
                inflater.inflate(R.layout.fragment_share_normal, container, false)
            }
            ShareType.MIX_PLAYER_PEPPER_WORK -> {
                inflater.inflate(R.layout.fragment_share_with_activity, container, false)
            }
            ShareType.LEVEL_UP -> {
                inflater.inflate(R.layout.fragment_share_level_up, container, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the grid with an empty list so it exists at once. Targets arrive later through
        // observers tied to viewLifecycleOwner, so updates stop once the view is destroyed.
        setUpRecyclerView(mutableListOf())

        sharePepperWork?.let {
            shareSheetViewModel.getShareTargets(requireContext(), it).observe(
                viewLifecycleOwner,
                Observer { items -> adapter?.setTargets(items) })
        } ?: run {
            // Reached only when no work argument was given, which is the level-up case.
            shareSheetViewModel.getShareTargetsWithImage(requireContext(), profile!!).observe(
                viewLifecycleOwner,
                Observer { items -> adapter?.setTargets(items) })
        }

        loadSharePoster()
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
    }

    /**
     * Fills the poster for the current shareType. Level-up sets its views directly. The two work
     * types run in the view lifecycle scope so that building the QR code can suspend off the main
     * thread.
     */
    private fun loadSharePoster() {
        when (shareType) {
            ShareType.LEVEL_UP -> {
                profile?.let {
                    requireView().findViewById<SimpleDraweeView>(R.id.avatar)
                            .setImageURI(it.account.avatar)
                    requireView().findViewById<TextView>(R.id.upgradeUserName)
                            .setText(it.account.name)
                }

                requireView().findViewById<TextView>(R.id.levelUpTitle).text =
                        requireContext().resources.getString(
                                R.string.user_level_up,
                                userLevel.toString()
                        )
            }
            ShareType.DEFAULT_PEPPER_WORK -> {
                sharePepperWork?.let { pepperWork ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Loads the cover as a bitmap sized to 200 dp square with 4 dp rounded
                        // corners. Glide delivers the result to the custom target, which draws it
                        // into shareCover.
                        Glide.with(this@ShareDialogFragment).asBitmap()
                                .load(pepperWork.coverUrls.raw)
                                .override(
                                        PxUtils.dip2px(requireContext(), 200f),
                                        PxUtils.dip2px(requireContext(), 200f)
                                )
                                .transform(RoundedCorners(PxUtils.dip2px(requireContext(), 4f)))
                                .into(object : CustomTarget<Bitmap>() {
                                    override fun onLoadCleared(placeholder: Drawable?) {

                                    }

                                    override fun onResourceReady(
                                            resource: Bitmap,
                                            transition: Transition<in Bitmap>?
                                    ) {
                                        // Glide calls this on the main thread, so the view can be
                                        // updated directly here.
                                        requireView()
                                            .findViewById<AppCompatImageView>(R.id.shareCover)
                                            .setImageBitmap(resource)

                                        // Tint the card with the muted swatch, or the first available one
                                        Palette.from(resource).generate { palette ->
                                            val p = palette ?: return@generate
                                            var swatch = p.mutedSwatch

                                            if (swatch == null) {
                                                for (s in p.swatches) {
                                                    if (s != null) {
                                                        swatch = s
                                                        break
                                                    }
                                                }
                                            }

                                            if (swatch != null) {
                                                this@ShareDialogFragment.view
                                                        ?.findViewById<ConstraintLayout>(R.id.shareCardBackground)
                                                        ?.setBackgroundColor(swatch.rgb)

                                            }
                                        }
                                    }
                                })

                        // Suspends on the IO dispatcher while the cover request goes on in
                        // parallel. Title and author are set only after the QR bitmap is ready.
                        val bitmap = createQRCodeBitmap(pepperWork)

                        // Glide accepts the in-memory Bitmap directly, including a null result
                        // from createQRCodeBitmap.
                        Glide.with(requireContext()).load(bitmap)
                                .into(requireView().findViewById<AppCompatImageView>(R.id.shareQRCode))
                        requireView().findViewById<TextView>(R.id.shareTitle).text = pepperWork.workName
                        requireView().findViewById<TextView>(R.id.shareAuthor).text =
                                pepperWork.accountName
                    }
                }
            }
            // The activity layout has no cover image; only the QR code, title and author are
            // filled, in the shareActivity* views.
            ShareType.MIX_PLAYER_PEPPER_WORK -> {
                sharePepperWork?.let { pepperWork ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        val bitmap = createQRCodeBitmap(pepperWork)

                        Glide.with(requireContext()).load(bitmap)
                                .into(requireView().findViewById<AppCompatImageView>(R.id.shareActivityQRCode))
                        requireView().findViewById<TextView>(R.id.shareActivityTitle).text = pepperWork.workName
                        requireView().findViewById<TextView>(R.id.shareActivityAuthor).text =
                                pepperWork.accountName


                    }

                    viewLifecycleOwner.lifecycleScope.launch {
                        val bitmap = createQRCodeBitmap(pepperWork)
                        Glide.with(requireContext()).load(bitmap)
                                .into(requireView().findViewById<AppCompatImageView>(R.id.shareActivityQRCode))
                        requireView().findViewById<TextView>(R.id.shareActivityTitle).text = pepperWork.workName
                        requireView().findViewById<TextView>(R.id.shareActivityAuthor).text =
                                pepperWork.accountName


                    }
                }
            }
        }
    }

    /**
     * Builds the share text with ShareUtils.buildShareCardMessage, then passes it to QRCodeUtils
     * with a 45 dp square size and black-on-white colours. All of this runs on Dispatchers.IO, and
     * the result may be null.
     */
    suspend fun createQRCodeBitmap(pepperWork: PepperWork): Bitmap? {
        return withContext(Dispatchers.IO) {
            QRCodeUtils.createQRCodeBitmap(
                    ShareUtils.buildShareCardMessage(
                            requireContext(),
                            pepperWork
                    ), PxUtils.dip2px(requireContext(), 45f), PxUtils.dip2px(requireContext(), 45f),
                    "UTF-8",
                    "H", "0", Color.BLACK, Color.WHITE
            )
        }
    }

    /**
     * The click lambda receives the tapped target and its grid position; the position decides
     * between saving the poster and running the target's own action.
     */
    private fun setUpRecyclerView(targets: List<ShareTargetItem>) {
        adapter = ShareSheetRecyclerAdapter(targets) { target, position ->
            if (target.installed) {
                try {
                    // PermissionX delivers the grant result to the callback later. When any
                    // storage permission is denied, nothing happens and the dialog stays open.
                    PermissionX.init(this )
                            .permissions(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                            .request(object : RequestCallback {
                                override fun onResult(
                                        allGranted: Boolean,
                                        grantedList: List<String>,
                                        deniedList: List<String>
                                ) {
                                    if (allGranted) {
                                        // The first two targets share the rendered poster image
                                        if (position < 2) {

                                            when (shareType) {
                                                // Both work types capture shareCardBackground, so
                                                // the activity layout must also define that ID.
                                                ShareType.DEFAULT_PEPPER_WORK -> {
                                                    val view =
                                                            requireView().findViewById<ConstraintLayout>(R.id.shareCardBackground)
                                                    saveSharePoster(view, position)
                                                }
                                                ShareType.MIX_PLAYER_PEPPER_WORK -> {
                                                    val view =
                                                            requireView().findViewById<ConstraintLayout>(R.id.shareCardBackground)
                                                    saveSharePoster(view, position)
                                                }
                                                ShareType.LEVEL_UP -> {
                                                    val view =
                                                            requireView().findViewById<ConstraintLayout>(R.id.shareLevelUpBackground)
                                                    saveSharePoster(view, position)
                                                }
                                            }

                                            // Set as soon as saveSharePoster returns, which can be
                                            // before the media scan callback has run.
                                            SharedPrefsUtils.putBoolean(
                                                    "share_first_download",
                                                    true,
                                                    requireContext()
                                            )
                                        } else {
                                            // Non-poster targets run their own action and close
                                            // the sheet immediately.
                                            target.action()
                                            SharedPrefsUtils.putBoolean(
                                                    "share_first_download",
                                                    true,
                                                    requireContext()
                                            )
                                            dismiss()
                                        }
                                    }
                                }
                            })
                } catch (e: Exception) {
                    // Only exceptions thrown while setting up the permission request land here;
                    // exceptions thrown later inside the callback are not caught by this block.
                    e.printStackTrace()
                    ToastUtils.show(
                            requireContext(), R.string.share_failed
                    )

                    // The flag is reset to false only when it is currently true. The !! assumes
                    // SharedPrefsUtils.getBoolean returns a non-null value when given a default.
                    if (SharedPrefsUtils.getBoolean(
                                    "share_first_download",
                                    false,
                                    requireContext()
                            )!!
                    ) {
                        SharedPrefsUtils.putBoolean("share_first_download", false, requireContext())
                    }

                    dismiss()
                }
            } else {
                // Targets whose app is not installed only show a toast and close the sheet.
                ToastUtils.show(
                        requireContext(),
                        R.string.share_not_installed
                )

                dismiss()
            }
        }

        // Four columns. requireView is used here, so setUpRecyclerView must run after the view
        // exists, as it does from onViewCreated.
        requireView().findViewById<RecyclerView>(R.id.shareTargetsGrid).setLayoutManager(
                GridLayoutManager(
                        context, 4
                )
        )
        requireView().findViewById<RecyclerView>(R.id.shareTargetsGrid).setAdapter(adapter)
    }

    /**
     * Draws container at its current size, so it must already be laid out with a non-zero width
     * and height, because Bitmap.createBitmap rejects zero sizes. This happens before the try, so
     * such a failure is not caught below.
     */
    fun saveSharePoster(container: View, position: Int) {
        val bitmap =
                Bitmap.createBitmap(container.width, container.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Lays the view out at the origin with its own size so that drawing starts at the bitmap's
        // top-left corner.
        container.layout(0, 0, container.width, container.height)
        container.draw(canvas)

        try {
            // A fixed share folder under Music on the external storage root. If mkdirs fails,
            // createTempFile throws an IOException, which the outer catch handles.
            val path =
                    Environment.getExternalStorageDirectory().absolutePath.toString() + "/Music/\u4e38\u97f3/share"
            val f = File(path)
            if (!f.exists()) {
                f.mkdirs()
            }

            // createTempFile puts a unique part between "share_" and ".png", so repeated shares
            // never overwrite an earlier poster.
            val imageFile = File.createTempFile("share_", ".png", File(path))
            val out = FileOutputStream(imageFile)
            // PNG is lossless, so Android ignores the quality value of 90 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.flush()
            out.close()

            try {
                // The scan callback runs off the main thread, so the work that follows is moved to
                // the main thread. Its path parameter shadows the folder path above, so the share
                // intent receives the scanned file's path. The intent starts only after the scan,
                // so the image is indexed first.
                MediaScannerConnection.scanFile(context, arrayOf(imageFile.canonicalPath),
                        null
                ) { path, uri -> // Scanning has completed...
                    Log.i("TAG", "Scanned $path:")
                    Log.i("TAG", "-> uri=$uri")
                    // This uses the fragment's lifecycleScope, not the view's, so the block is
                    // cancelled only when the fragment itself is destroyed.
                    lifecycleScope.launch(Dispatchers.Main) {
                        // log share event
                        sharePepperWork?.let {
                            // Logged only for work shares; the event carries the simple class name
                            // of the host activity.
                            FireBaseUtils.get().log(
                                    FireBaseEvent.SHARE, it,
                                    requireContext()::class.java.simpleName
                            )
                        }

                        // check user are updated
                        checkUserLevelUp()

                        // The position passes through so ShareUtils can build the intent for the
                        // tapped target.
                        startActivity(
                                ShareUtils.buildIntentWithImage(
                                        requireContext(), path,
                                        position
                                )
                        )


                        dismiss()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: IOException) {
            // Failures while creating the folder or file or writing the PNG show a toast and close
            // the sheet.
            e.printStackTrace()
            ToastUtils.show(
                    requireContext(), R.string.share_failed
            )
            dismiss()
        }
    }
}
