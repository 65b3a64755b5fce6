/*
 * Previews a chosen audio file with live sound effects and exports the processed result as MP3.
 * onCreate reads the UploadMediaFile extra, resolves its real path and starts the native engine
 * through AudioEffectProcess. It then hosts two EffectListFragment pages that share this
 * activity's AudioEffectViewModel; selections there set the effect and the playing state, and the
 * playing-state observer here toggles native playback. Both save buttons run the same background
 * chain and dismiss a blocking dialog on each failure: initDecoder to a timestamped WAV,
 * re-applying the current effect, decodeAudio, FFmpeg conversion to MP3, then getAudioFile. Pause,
 * resume and destroy are forwarded to the engine.
 */
package com.syrino.ringtone.module.audiofx

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.ContentFrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.enjoy.view.PublishActivity
import com.syrino.ringtone.module.upload.viewmodel.PickFileViewModel
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.FileUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.widget.RoundBlurView
import eightbitlab.com.blurview.RenderScriptBlur
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Effect group ids passed to EffectListFragment.newInstance and setEffectMode; the literal 1 and 2
 * used by the pager match them.
 */
const val EQ_REVERB = 1
const val VOCAL_BEAUTIFICATION = 2

class SoundOptimizeActivity : AppCompatActivity(R.layout.activity_sound_optimize) {

    private val audioEffectViewModel: AudioEffectViewModel by viewModels()
    private val pickFileViewModel: PickFileViewModel by viewModels()

    /**
     * Null when the intent lacks the extra. In that case nothing is loaded, filePath stays null,
     * and both save buttons end with the failure toast.
     */
    private var uploadMediaFile: UploadMediaFile? = null

    /**
     * Assigned by each save click before its coroutine starts; that coroutine's failure and
     * success branches dismiss it through this field.
     */
    private lateinit var dialog: AlertDialog

    /**
     * Controller of the app's other player, used here only to stop it before this preview plays.
     */
    private val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(this)
    }

    /**
     * Set by the play button and never reset in this class. After the first tap, every later
     * playing-state change toggles native playback, not only changes made with autoPlay set.
     */
    private var clickPlay: Boolean = false
    /**
     * Resolved source path, set in initSuperpowered only when the real path is found; both save
     * flows and mixAudioEffect read it.
     */
    private var filePath: String? = null
    private val avatar by lazy { findViewById<SimpleDraweeView>(R.id.avatar) }
    private val uploadName by lazy { findViewById<TextView>(R.id.uploadName) }
    private val author by lazy { findViewById<TextView>(R.id.author) }
    private val duration by lazy { findViewById<TextView>(R.id.duration) }
    private val toolbarTitle by lazy { findViewById<TextView>(R.id.toolbarTitle) }
    private val leftToolbarButton by lazy { findViewById<AppCompatImageButton>(R.id.leftToolbarButton) }
    private val avatarPlayState by lazy { findViewById<AppCompatImageView>(R.id.avatarPlayState) }
    private val saveToLocal by lazy { findViewById<AppCompatButton>(R.id.saveToLocal) }
    private val saveAndPublish by lazy { findViewById<AppCompatButton>(R.id.saveAndPublish) }
    private val viewPager by lazy { findViewById<ViewPager2>(R.id.viewPager) }
    private val tabLayout by lazy { findViewById<TabLayout>(R.id.tabLayout) }

    companion object {
        /**
         * The extra key must match the one read in onCreate.
         */
        fun newIntent(context: Context, file: UploadMediaFile): Intent {
            return Intent(context, SoundOptimizeActivity::class.java).apply {
                putExtra("uploadMediaFile", file)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // The cover, name, author and duration views are filled only when the extra parcels back
        // to an UploadMediaFile.
        intent?.let {
            uploadMediaFile = it.getParcelableExtra("uploadMediaFile")
            uploadMediaFile?.let {
                avatar.setImageURI(it.coverUri, this@SoundOptimizeActivity)
                uploadName.text = it.name
                author.text = it.author
                duration.text = NowPlayingMetadata.timestampToMSSWithDefaultZero(
                    this, it.duration.toLong()
                )
            }
        }

        // Must follow the extra read above, since it resolves the path from uploadMediaFile and
        // opens that file in the engine.
        initSuperpowered()

        toolbarTitle.text = "音质优化"
        toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        leftToolbarButton.setImageResource(R.drawable.ic_back_24px_dark)
        leftToolbarButton.setOnClickListener { finish() }

        val radius = 10f

        val decorView = window.decorView
        //ViewGroup you want to start blur from.
        val rootView = decorView.findViewById<ContentFrameLayout>(android.R.id.content)
        //Set drawable to draw in the beginning of each blurred frame.
        findViewById<RoundBlurView>(R.id.audioPreviewCard).setupWith(rootView)
            .setFrameClearDrawable(decorView.background)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(radius)
            .setHasFixedTransformationMatrix(true)

        // A tap first stops other playback when playCtrlViewModel reports it playing, then flips
        // the stored playing state; the observer at the end of onCreate does the actual toggle.
        // With a null state nothing changes and clickPlay stays unset.
        avatarPlayState.setOnClickListener {
            if (playCtrlViewModel.currentPlaybackState) { // 暂停已经在播放的音乐
                playCtrlViewModel.stop()
            }

            audioEffectViewModel.getCurrentPlayingState().value?.let {
                clickPlay = true
                audioEffectViewModel.setCurrentPlayingState(!it)
            }
        }

        saveToLocal.setOnClickListener {
            var builder = AlertDialog.Builder(this@SoundOptimizeActivity)
            var inflater = this@SoundOptimizeActivity.layoutInflater;
            var dialogView = inflater.inflate(R.layout.dialog_decode_loading, null, false)
            dialogView.findViewById<TextView>(R.id.dialogHintTextView).text =
                "合成中，请稍候..."

            builder.setView(dialogView)
            dialog = builder.show()
            dialog.setCancelable(false)

            // Decoding and conversion run on the IO dispatcher, and each dialog or toast update is
            // posted back through a Main-dispatcher coroutine.
            CoroutineScope(Dispatchers.IO).launch {


                val path = (Environment.getExternalStorageDirectory().absolutePath.toString() + "/Music/"
                        + StringUtils.getTimeStamp() + ".wav").toString()

                // The MP3 target is derived from the WAV path. For example, .../Music/123.wav
                // gives .../Music/123.mp3.
                val path_wav_mp3 = path.replace("wav", "mp3")
                // Fails the same way whether filePath is null or initDecoder returns false, since
                // either makes the expression differ from true.
                if (filePath?.let { initDecoder(it, path) } != true) {
                    CoroutineScope(Dispatchers.Main).launch {
                        dialog.dismiss()

                        Toast.makeText(
                            this@SoundOptimizeActivity,
                            "合成失败，请重试",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }

                // Re-applies the last effect chosen in either tab after initDecoder and before
                // decodeAudio, passing its first and second values as the fragments pass type and
                // name. With no effect chosen, the job stops before decoding.
                audioEffectViewModel.currentEffect?.let {
                    audioEffectViewModel.setEffectMode(it.first, it.second, AudioKit())
                } ?: run {
                    CoroutineScope(Dispatchers.Main).launch {

                        dialog.dismiss()

                        Toast.makeText(
                            this@SoundOptimizeActivity,
                            "请先选择音效",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }


                // decodeAudio produces the WAV at path. FFmpegUtils.covertWavToMP3 reports success
                // as 0; any other value ends the job with a toast and leaves the WAV in place.
                if (decodeAudio()) {
                    LogUtils.d("合成成功，开始转码")
                    val result = FFmpegUtils.covertWavToMP3(path, path_wav_mp3)
                    if (result != 0) {
                        CoroutineScope(Dispatchers.Main).launch {
                            dialog.dismiss()

                            Toast.makeText(
                                this@SoundOptimizeActivity,
                                "合成成功，转码失败",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return@launch
                    } else {
                        LogUtils.d("转码成功")
                        CoroutineScope(Dispatchers.Main).launch {
                            // getAudioFile's LiveData is observed with this activity as owner.
                            // SUCCESS deletes the intermediate WAV and shows the MP3 file name,
                            // ERROR logs the message, and other statuses are ignored.
                            pickFileViewModel.getAudioFile(Uri.parse(path_wav_mp3), this@SoundOptimizeActivity).observe(
                                this@SoundOptimizeActivity,
                                Observer {
                                    when (it.status) {
                                        Status.SUCCESS -> {
                                            //删除合成用的 wav 文件
                                            File(path).delete()

                                            dialog.dismiss()

                                            val name =
                                                path_wav_mp3.substringAfterLast("/")
                                            Toast.makeText(
                                                this@SoundOptimizeActivity,
                                                "${name}保存成功，文件保存在Music下",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                        Status.ERROR -> {

                                            CoroutineScope(Dispatchers.Main).launch {
                                                dialog.dismiss()

                                                Toast.makeText(
                                                    this@SoundOptimizeActivity,
                                                    "文件保存失败，请重试",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }

                                            LogUtils.d("ERROR: " + it.msg)
                                        }
                                        else -> {}
                                    }
                                })
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        dialog.dismiss()

                        Toast.makeText(
                            this@SoundOptimizeActivity,
                            "合成失败，请重试",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }


        // Runs the same chain as saveToLocal. On success, the MP3's record is passed to
        // PublishActivity and this screen closes.
        saveAndPublish.setOnClickListener {
            var builder = AlertDialog.Builder(this@SoundOptimizeActivity)
            var inflater = this@SoundOptimizeActivity.layoutInflater;
            var dialogView = inflater.inflate(R.layout.dialog_decode_loading, null, false)
            dialogView.findViewById<TextView>(R.id.dialogHintTextView).text =
                "合成中，请稍候..."

            builder.setView(dialogView)
            dialog = builder.show()
            dialog.setCancelable(false)

            CoroutineScope(Dispatchers.IO).launch {
                val path = (Environment.getExternalStorageDirectory().absolutePath.toString() + "/Music/"
                        + StringUtils.getTimeStamp() + ".wav").toString()

                val path_wav_mp3 = path.replace("wav", "mp3")
                if (filePath?.let { initDecoder(it, path) } != true) {
                    CoroutineScope(Dispatchers.Main).launch {
                        dialog.dismiss()

                        Toast.makeText(
                            this@SoundOptimizeActivity,
                            "合成失败，请重试",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }

                audioEffectViewModel.currentEffect?.let {
                    audioEffectViewModel.setEffectMode(it.first, it.second, AudioKit())
                } ?: let {
                    CoroutineScope(Dispatchers.Main).launch {

                        dialog.dismiss()

                        Toast.makeText(
                            this@SoundOptimizeActivity,
                            "请先选择音效",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }


                if (decodeAudio()) {
                    val result = FFmpegUtils.covertWavToMP3(path, path_wav_mp3)
                    if (result != 0) {
                        CoroutineScope(Dispatchers.Main).launch {
                            dialog.dismiss()
                            Toast.makeText(
                                this@SoundOptimizeActivity,
                                "合成成功，转码失败",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {

                            pickFileViewModel.getAudioFile(Uri.parse(path_wav_mp3), this@SoundOptimizeActivity).observe(
                                this@SoundOptimizeActivity,
                                Observer {
                                    when (it.status) {
                                        Status.SUCCESS -> {
                                            //删除合成用的 wav 文件
                                            File(path).delete()

                                            // Casts the loaded data to UploadMediaFile. Before
                                            // publishing, it is renamed to the MP3 file name and
                                            // given the source file's cover.
                                            val data = it.data as UploadMediaFile
                                            val name =
                                                path_wav_mp3.substringAfterLast("/")

                                            dialog.dismiss()

                                            Toast.makeText(
                                                this@SoundOptimizeActivity,
                                                "${name}保存成功，文件保存在Music下",
                                                Toast.LENGTH_LONG
                                            ).show()

                                            data.name = name
                                            data.coverUri = uploadMediaFile?.coverUri

                                            // Hands a one-item list to PublishActivity with the
                                            // literal 1, then finishes, which also removes this
                                            // screen from the back stack.
                                            this@SoundOptimizeActivity.startActivity(
                                                PublishActivity.newIntent(
                                                    this@SoundOptimizeActivity,
                                                    arrayListOf(data),
                                                    1,
                                                )
                                            )
                                            this@SoundOptimizeActivity.finish()
                                        }
                                        Status.ERROR -> {

                                            CoroutineScope(Dispatchers.Main).launch {
                                                dialog.dismiss()
                                                Toast.makeText(
                                                    this@SoundOptimizeActivity,
                                                    "文件保存失败，请重试",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }

                                            LogUtils.d("ERROR: " + it.msg)
                                        }
                                        else -> {}
                                    }
                                })
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {

                        dialog.dismiss()

                        Toast.makeText(
                            this@SoundOptimizeActivity,
                            "合成失败，请重试",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // Updates the play icon, then toggles the native engine if the user has tapped play or a
        // fragment set autoPlay. Example: a grid tap while stopped sets autoPlay to true and the
        // state to true, so this observer shows the pause icon and calls TogglePlayback once.
        audioEffectViewModel.getCurrentPlayingState().observe(this, Observer {
            avatarPlayState.setImageResource(
                if (it) {
                    R.drawable.ic_pause_white_24dp
                } else {
                    R.drawable.ic_play_24px_dark
                }
            )

            if (clickPlay) {
                TogglePlayback()
            } else {
                audioEffectViewModel.getAutoPlay().value?.let {
                    if (it) {
                        TogglePlayback()
                    }
                }
            }
        })

        initViewPagerAndTabLayout()
    }

    /**
     * These wrappers forward to AudioEffectProcess and keep no state of their own.
     */
    private fun StartAudio(samplerate: Int, buffersize: Int) = AudioEffectProcess.startAudio(samplerate, buffersize)

    private fun OpenFile(path: String, offset: Int, length: Int) = AudioEffectProcess.openFile(path, offset, length)

    private fun TogglePlayback() = AudioEffectProcess.togglePlayback()

    private fun Cleanup() = AudioEffectProcess.cleanup()

    private fun onForeground() = AudioEffectProcess.onForeground()

    private fun onBackground() = AudioEffectProcess.onBackground()

    /**
     * JNI methods bound to this class; mixAudioEffect calls openFile, then addEffectInt, then
     * closeFile.
     */
    private external fun addEffectInt(buffer: Int)
    private external fun addEffectFloat(buffer: Float)

    private external fun openFile(path: String)
    private external fun closeFile()

    private fun initDecoder(filePath: String, output: String): Boolean = AudioEffectProcess.initDecoder(filePath, output)
    private fun decodeAudio(): Boolean = AudioEffectProcess.decodeAudio()

    /**
     * Reads the source in 1024-byte chunks and passes each byte to addEffectInt, between openFile
     * and closeFile on a timestamped MP3 path. Returns that path, or null on IOException; the
     * finally block closes both the stream and the native output in either case.
     */
    private suspend fun mixAudioEffect() = withContext(Dispatchers.IO) {
        var istr: InputStream? = null
        try {
            filePath?.let {
                istr = FileInputStream(File(it))
            }
            val buff = ByteArray(1024)

            val fileOutputPath = Environment.getExternalStorageDirectory().absolutePath.toString() + "/Music/" + StringUtils.getTimeStamp() + ".mp3"

            openFile(fileOutputPath)

            var i = istr?.read(buff)

            // Repeats until read reports end of stream with -1.
            while (i == null || i != -1) {
                for (index in 0 until 1024) {
                    // Masking and then narrowing gives back the signed byte: for example, byte -16
                    // becomes 240, then -16, which is passed as an Int.
                    addEffectInt((buff[index].toInt() and 0xff).toByte().toInt())
                }
                i = istr?.read(buff)
            }
            Log.d("Success", "导出完成")
            fileOutputPath

        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        } finally {
            istr?.close()

            closeFile()
        }
    }

    private fun initViewPagerAndTabLayout() {
        // Two pages: position 0 holds the EQ_REVERB group and position 1 the VOCAL_BEAUTIFICATION
        // group. FragmentStateAdapter recreates them from their arguments.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> EffectListFragment.newInstance(1)
                    else -> EffectListFragment.newInstance(2)
                }
            }

            override fun getItemCount(): Int = 2

        }

        // Each tab gets an inflated custom title view, which the selection listener below
        // restyles.
        TabLayoutMediator(tabLayout, viewPager, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            val view = LayoutInflater.from(this).inflate(R.layout.layout_tab_title, null, false)
            when (position) {
                0 -> {
                    view.findViewById<TextView>(R.id.tabTitle).text = "均衡与混响"
                    tab.customView = view

                }
                else -> {
                    view.findViewById<TextView>(R.id.tabTitle).text = "人声美化"
                    tab.customView = view

                }
            }
        }).attach()


        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // Reselection applies the selected style as well, because the initial select() at the
            // end of this method reaches this callback rather than onTabSelected.
            override fun onTabReselected( tab: TabLayout.Tab?) {
                tab?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23以及之上版本 支持 样式
                        it.customView?.findViewById<TextView>(R.id.tabTitle)?.run {
                            setTextAppearance(R.style.TabLayoutSelectedText)
                            typeface = Typeface.DEFAULT_BOLD
                        }
                    } else {
                        // Below API 23 the style overload is unavailable, so only text size and
                        // colour are set.
                        it.customView?.findViewById<TextView>(R.id.tabTitle)?.run {
                            textSize = 16f
                            setTextColor(
                                ContextCompat.getColor(
                                    this@SoundOptimizeActivity,
                                    R.color.colorTabTextSelectedColor
                                )
                            )
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23以及之上版本 支持 样式
                        it.customView?.findViewById<TextView>(R.id.tabTitle)?.run {
                            setTextAppearance(R.style.TabLayoutDefaultText)
                            typeface = Typeface.DEFAULT
                        }
                    } else {
                        it.customView?.findViewById<TextView>(R.id.tabTitle)?.run {
                            textSize = 16f
                            setTextColor(
                                ContextCompat.getColor(
                                    this@SoundOptimizeActivity,
                                    R.color.colorTabTextColor
                                )
                            )
                        }
                    }

                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23以及之上版本 支持 样式
                        it.customView?.findViewById<TextView>(R.id.tabTitle)?.run {
                            setTextAppearance(R.style.TabLayoutSelectedText)
                            typeface = Typeface.DEFAULT_BOLD
                        }
                    } else {
                        it.customView?.findViewById<TextView>(R.id.tabTitle)?.run {
                            textSize = 16f
                            setTextColor(
                                ContextCompat.getColor(
                                    this@SoundOptimizeActivity,
                                    R.color.colorTabTextSelectedColor
                                )
                            )
                        }
                    }
                }
            }

        })

        // attach has normally already selected tab 0, so this dispatches onTabReselected and gives
        // its title the selected style at start.
        tabLayout.getTabAt(0)?.select()
    }

    /**
     * Reads the device's native output sample rate and frames per buffer, falling back to 48000
     * and 480 when a property is missing. The engine is started with these values before the
     * source is opened. If uploadMediaFile is null or its real path cannot be resolved, neither
     * the engine nor the file is opened and filePath stays null.
     */
    private fun initSuperpowered() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val samplerateString: String? = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        val buffersizeString: String? =
            am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)

        LogUtils.d("设备参数：$samplerateString $buffersizeString")

        val samplerate = (samplerateString ?: "48000").toInt()
        val buffersize = (buffersizeString ?: "480").toInt()

        uploadMediaFile?.let { uploadFile ->
            FileUtils.getRealPathFromURI(uploadFile.uri, this@SoundOptimizeActivity)?.let { path ->
                filePath = path
                val file = File(path)
                val offset = 0
                // The whole file is opened from offset 0. length is narrowed with toInt, which
                // keeps only the low 32 bits for files of 2 GiB or more.
                val length: Long = file.length()

                StartAudio(samplerate, buffersize)
                OpenFile(path, offset, length.toInt())
            }
        }
    }


    /**
     * Paired with onResume so the engine is told when the screen leaves and regains the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        onBackground()
    }

    override fun onResume() {
        super.onResume()
        onForeground()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Releases the native engine once the activity is destroyed; nothing in this class calls
     * Cleanup earlier.
     */
    override fun onDestroy() {
        super.onDestroy()
        Cleanup()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
