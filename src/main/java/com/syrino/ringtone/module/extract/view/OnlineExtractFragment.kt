/*
 * Reads share text from the clipboard, pulls a media link out of it, has ExtractViewModel resolve
 * that link, and lets the user download the result. Each resolved entry is cached in
 * tempExtractList under its extracted link, so pasting the same link again restores the download
 * state without a new request. The observers write downloadLink, filename, hasPics and picList,
 * and the extract button's handler reads them when it is clicked. After a download returns a uri,
 * UploadViewModel turns the file into UploadMediaFile entries, and PublishActivity opens for
 * logged-in users.
 */
package com.syrino.ringtone.module.extract.view

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.permissionx.guolindev.PermissionX
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.model.extract.ExtractEntity
import com.syrino.ringtone.module.enjoy.view.PublishActivity
import com.syrino.ringtone.module.extract.viewmodel.ExtractViewModel
import com.syrino.ringtone.module.upload.view.PickFileType
import com.syrino.ringtone.module.upload.viewmodel.UploadViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.ExtractUtils
import com.syrino.ringtone.utils.IoUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.utils.ToastUtils
import com.syrino.ringtone.utils.Website
import java.io.File
import java.io.FileOutputStream

class OnlineExtractFragment : Fragment(R.layout.fragment_online_extract) {

    companion object {
        /**
         * The bundle is empty, so the download flag in onViewCreated reads false and the clipboard
         * is the only source of a link.
         */
        fun newInstance(): OnlineExtractFragment {
            val args = Bundle()

            val fragment = OnlineExtractFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val uploadViewModel: UploadViewModel by viewModels()

    /**
     * Blank means there is nothing to download; the button handler checks isNotBlank before any
     * non-gallery download.
     */
    private var downloadLink: String = ""
    /**
     * The timestamp is taken once, when the fragment is constructed, and is only the fallback
     * until a resolve supplies videoName.
     */
    private var filename: String = "extract_" + StringUtils.getTimeStamp()
    private val extractViewModel: ExtractViewModel by viewModels()
    /**
     * Set together with picList, but the button handler decides on picList.isNotEmpty() and not on
     * this flag.
     */
    private var hasPics:Boolean = false
    /**
     * Image URLs of the current entry. It is assigned a toMutableList copy, so a later clear()
     * empties only this list and leaves the cached entity's pics intact.
     */
    var picList = mutableListOf<String>()
    /**
     * Pairs of (extracted link, resolved entity) appended on every SUCCESS; lookups take the first
     * pair whose link matches.
     */
    private var tempExtractList = mutableListOf<Pair<String, ExtractEntity>>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Default hint and a disabled button until some link resolves or the arguments supply one.
        updateHintText(true)
        updateButton(false)

        val args = arguments
        // ExtractFragment hands on its arguments: with the flag set, the given link and file name
        // are ready to download.
        if (args != null && args.getBoolean("online_extract_ext_download", false)) {
            val link = args.getString("online_extract_ext_link")
            val filename = args.getString("online_extract_ext_filename")
            LogUtils.d("DOWNLOAD: $link  $filename")
            downloadLink = link ?: ""
            // A missing file name keeps the timestamp default.
            this.filename = filename ?: this.filename
            updateButton(downloadLink.isNotBlank())
        }

        // Runs after the arguments are read, so a successful clipboard resolve overwrites the
        // downloadLink and filename they set.
        initExtractLink()
        setOnclickListeners()
    }

    private fun setOnclickListeners() {
        // Starts as the clipboard text initExtractLink read; the paste handler replaces it. The
        // extract button passes it to downloadMediaByLink as the origin URL (TikTok branch).
        var link : String = StringUtils.readClipBoard(requireContext())
        requireView().findViewById<ConstraintLayout>(R.id.extractPasteContainer).setOnClickListener {
            link = StringUtils.readClipBoard(requireContext())
            requireView().findViewById<TextView>(R.id.extractShareLink).text = link
            // A null result matches neither branch below: the text view shows the pasted text, but
            // the download state stays as it was.
            val videoLink = ExtractUtils.getLinkFromShareContent(link)

            if (videoLink in tempExtractList.map { it.first }) {
                updateHintText(true)
                updateButton(true)
                setLoading(false)
                // The membership test above has passed, so idx is at least 0. It is the first
                // cached pair for this link.
                val idx = tempExtractList.map { it.first }.indexOf(videoLink)
                filename = tempExtractList.map { it.second }[idx].videoName
                downloadLink = tempExtractList.map { it.second }[idx].url

                // Null or empty pics counts as "no gallery", which clears picList so the button
                // falls back to the single-media path.
                if (tempExtractList.map { it.second }[idx].pics != null && tempExtractList.map { it.second }[idx].pics!!.isNotEmpty()) {
                    hasPics = true
                    picList = tempExtractList.map { it.second }[idx].pics!!.toMutableList()
                }
                else {
                    hasPics = false
                    picList.clear()
                }
            } else if (videoLink != null) {
                extractViewModel.extractVideoLink(videoLink).observe(viewLifecycleOwner) {
                    when (it.status) {
                        Status.SUCCESS -> {
                            LogUtils.d("SUCCESS: ${it.data}")
                            // Only successes are cached, so a link that failed is requested again
                            // on the next paste.
                            tempExtractList.add(Pair(videoLink, it.data!!))
                            updateHintText(true)
                            updateButton(true)
                            setLoading(false)
                            filename = it.data!!.videoName
                            downloadLink = it.data!!.url
                            if (it.data!!.pics != null && it.data!!.pics!!.isNotEmpty()) {
                                hasPics = true
                                picList = it.data!!.pics!!.toMutableList()
                            }
                            else {
                                hasPics = false
                                picList.clear()
                            }
                        }
                        // The button is disabled, but downloadLink and filename from an earlier
                        // success are left in place.
                        Status.ERROR -> {
                            LogUtils.d("ERROR: ${it.msg}")
                            Toast.makeText(requireContext(), "解析失败", Toast.LENGTH_SHORT).show()
                            updateHintText(false)
                            updateButton(false)
                            setLoading(false)
                        }
                        Status.LOADING -> {
                            // The progress bar replaces the hint until SUCCESS or ERROR hides it
                            // again.
                            setLoading(true)
                        }
                        else -> {
                        }
                    }
                }
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.extractButton).setOnClickListener {
            // With gallery images, the images are downloaded once permission is granted and the
            // media is saved as m4a audio. Without them, it is saved as mp4 video.
            if (picList.isNotEmpty())
            {
                LogUtils.d(picList)

                        // Both storage permissions must be granted, or nothing is downloaded.
                        PermissionX.init(this)
                            .permissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                            .request { allGranted, grantedList, deniedList ->
                                if (allGranted) {
                                    if (picList.size > 0) {
                                        downloadPicList(picList)
                                        Toast.makeText(
                                            requireContext(),
                                            "已在创建图集下载，文件会保存到Download/${getString(R.string.app_name)}/图集下",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                    // The audio track is fetched only when the resolve also gave a
                                    // non-blank media URL; the images download either way.
                                    if (downloadLink.isNotBlank()) downloadMediaByLink(
                                        link,
                                        downloadLink,
                                        filename,
                                        "m4a"
                                    )
                                }
                                else {
                                    // On denial the user sees the rationale text, and no state is
                                    // changed.
                                    ToastUtils.show(
                                        requireContext(),
                                        R.string.read_ext_permission_rational_download
                                    )
                                }
                            }
            }
            else if (downloadLink.isNotBlank()) PermissionX.init(this)
                .permissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .request { allGranted, grantedList, deniedList ->
                    if (allGranted) downloadMediaByLink(link, downloadLink, filename, "mp4")
                    else {
                        // Same denial handling as the gallery branch.
                        ToastUtils.show(
                            requireContext(),
                            R.string.read_ext_permission_rational_download
                        )
                    }
                }
        }
    }

    //初始化最初的链接框
    private fun initExtractLink() {
        // The clipboard is read once, when the view is created. Unlike the paste handler, this
        // path never checks tempExtractList first.
        val shareContent = StringUtils.readClipBoard(requireContext())
        requireView().findViewById<TextView>(R.id.extractShareLink).text = shareContent
        val videoLink = ExtractUtils.getLinkFromShareContent(shareContent)
        if (videoLink != null) {
            // This observer body matches the paste handler's, so both paths leave the same fields
            // set for the extract button.
            extractViewModel.extractVideoLink(videoLink).observe(viewLifecycleOwner) {
                when (it.status) {
                    Status.SUCCESS -> {
                        LogUtils.d("SUCCESS: ${it.data}")
                        tempExtractList.add(Pair(videoLink, it.data!!))
                        updateHintText(true)
                        updateButton(true)
                        setLoading(false)
                        filename = it.data!!.videoName
                        downloadLink = it.data!!.url
                        if (it.data!!.pics != null && it.data!!.pics!!.isNotEmpty()) {
                            hasPics = true
                            picList = it.data!!.pics!!.toMutableList()
                        }
                        else {
                            hasPics = false
                            picList.clear()
                        }
                    }
                    Status.ERROR -> {
                        LogUtils.d("ERROR: ${it.msg}")
                        Toast.makeText(
                            requireContext(),
                            "解析失败",
                            Toast.LENGTH_SHORT
                        ).show()
                        updateHintText(false)
                        updateButton(false)
                        setLoading(false)
                    }
                    Status.LOADING -> {
                        setLoading(true)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Starts one download per URL and does not wait for any of them; each callback runs on its
     * own.
     */
    fun downloadPicList(pic: List<String>){
        for (i in pic) {
            val fileName:String = i.substringAfterLast("/")
            IoUtils.httpUrlDownload(
                requireContext(),
                i,
                Environment.DIRECTORY_DOWNLOADS,
                getString(R.string.app_name)
                    + "/图集/"
                    + fileName,
                false
            ) { _, path ->
                // Convert a downloaded .webp image to .jpg and remove the .webp file
                if (path!!.contains(".webp")){
                    try {
                        // If decodeFile returns null, the compress call below throws; the catch
                        // block reports that as a save failure.
                        val bitmap = BitmapFactory.decodeFile(path)
                        // The JPEG path replaces every ".webp" in the path, e.g. ".../图集/b.webp"
                        // becomes ".../图集/b.jpg". use closes the stream, and saved is the Boolean
                        // that compress returns.
                        val saved = FileOutputStream(File(path.replace(".webp", ".jpg"))).use { out ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        }
                        // The .webp original is kept unless compress reports success, so a failed
                        // conversion loses no file.
                        if (saved) {
                            val ger = File(path)
                            if (ger.exists()) ger.delete()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(
                            requireContext(),
                            "保存失败",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    fun updateHintText(supported: Boolean) {
        // The hint colour is set on every call; only the unsupported branch also recolours the
        // share-link text, and the supported branch never resets it.
        requireView().findViewById<TextView>(R.id.extractHintText)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorDraftsText))
        if (supported)
            requireView().findViewById<TextView>(R.id.extractHintText).text =
                getString(R.string.online_extract_edit_hint)
        else {
            requireView().findViewById<TextView>(R.id.extractHintText).text =
                getString(R.string.online_extract_edit_invalid_hint)
            requireView().findViewById<TextView>(R.id.extractShareLink).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorDraftsText)
            )
        }
    }

    /**
     * INVISIBLE, not GONE, keeps both views' layout space, so the layout does not shift while
     * loading toggles.
     */
    fun setLoading(loading: Boolean) {
        if (loading) {
            requireView().findViewById<ProgressBar>(R.id.loadingProgress).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.extractHintText).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.loadingProgress).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.extractHintText).visibility = View.VISIBLE
        }
    }

    /**
     * Disabled means not clickable, not enabled and drawn at 30% opacity.
     */
    fun updateButton(enabled: Boolean) {
        if (enabled) {
            requireView().findViewById<AppCompatButton>(R.id.extractButton).isClickable = true
            requireView().findViewById<AppCompatButton>(R.id.extractButton).isEnabled = true
            requireView().findViewById<AppCompatButton>(R.id.extractButton).alpha = 1f
        } else {
            requireView().findViewById<AppCompatButton>(R.id.extractButton).isClickable = false
            requireView().findViewById<AppCompatButton>(R.id.extractButton).isEnabled = false
            requireView().findViewById<AppCompatButton>(R.id.extractButton).alpha = 0.3f
        }
    }

    /**
     * originUrl only chooses the download path, url is what gets fetched, and name is truncated to
     * 20 characters for the stored file.
     */
    fun downloadMediaByLink(originUrl:String, url: String, name: String, mediaType: String) {
        ToastUtils.show(requireContext(), getString(R.string.download_begin))
        try {
            // Any mediaType other than "mp4" is treated as audio.
            val pickType: PickFileType = if (mediaType == "mp4") PickFileType.VIDEO else PickFileType.AUDIO
            // TikTok links use httpUrlDownload and strip dots from the name. Other sites use
            // IoUtils.download and keep them. PublishActivity receives 2 for a video and 1
            // otherwise.
            if (ExtractUtils.contentType(originUrl) == Website.TIKTOK) {
                // Dots are removed before truncation, e.g. "my.video.title.long.name" becomes
                // "myvideotitlelongname" (20 characters), saved as "myvideotitlelongname.m4a".
                IoUtils.httpUrlDownload(
                    requireContext(),
                    url,
                    Environment.DIRECTORY_DOWNLOADS,
                    getString(R.string.app_name)
                            + "/"
                            + name.replace(".", "").let {
                        it.substring(
                            0,
                            if (it.length > 20) 20 else it.length
                        )
                    }
                            + '.' + mediaType
                ) { uri, _ ->
                    if (uri != null) {
                        // The record is built from the full, untruncated name, not from the
                        // shortened file name.
                        uploadViewModel.buildExtractMediaFileAndSave(
                            requireContext(),
                            name,
                            uri,
                            pickType
                        ).observe(viewLifecycleOwner) {
                            when(it.status) {
                                Status.SUCCESS -> {
                                    // The cast assumes the result is an ArrayList of
                                    // UploadMediaFile, and list[0] assumes it holds at least one
                                    // entry.
                                    val list = it.data as ArrayList<UploadMediaFile>
                                    LogUtils.d("Extract: ${list[0]}")
                                    // When no one is logged in, the file stays downloaded and
                                    // saved, but no publish screen opens.
                                    if (AccountUtils.isLoggedIn(requireContext())) {
                                        startActivity(
                                            PublishActivity.newIntent(requireContext(), list, if (pickType == PickFileType.VIDEO) 2 else 1)
                                        )
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                }
            } else {
                // Here the name keeps its dots before truncation, e.g. "my.video.title.long.name"
                // is cut to "my.video.title.long." (20 characters), giving
                // "my.video.title.long..m4a".
                IoUtils.download(
                    requireContext(),
                    url,
                    Environment.DIRECTORY_DOWNLOADS,
                    getString(R.string.app_name)
                            + '/'
                            + name.substring(
                        0,
                        if (name.length > 20) 20 else name.length
                    )
                            + '.' + mediaType,

                    ) { uri, _ ->
                    if (uri != null) {
                        // The same record-building and publish step as the TikTok branch.
                        uploadViewModel.buildExtractMediaFileAndSave(
                            requireContext(),
                            name,
                            uri,
                            pickType
                        ).observe(viewLifecycleOwner) {
                            when(it.status) {
                                Status.SUCCESS -> {
                                    val list = it.data as ArrayList<UploadMediaFile>
                                    LogUtils.d("Extract: ${list[0]}")
                                    if (AccountUtils.isLoggedIn(requireContext())) {
                                        startActivity(
                                            PublishActivity.newIntent(requireContext(), list, if (pickType == PickFileType.VIDEO) 2 else 1)
                                        )
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException here is reported as a failure to get the URL; any other
            // exception is only printed.
            e.printStackTrace()
            ToastUtils.show(requireContext(), R.string.online_extract_error_getting_url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
