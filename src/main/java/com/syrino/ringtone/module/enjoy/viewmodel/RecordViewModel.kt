package com.syrino.ringtone.module.enjoy.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import androidx.annotation.RequiresApi
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.media.MediaUtils
import com.syrino.ringtone.utils.FFmpegUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.StringUtils
import com.syrino.ringtone.utils.VolumeUtils
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.log10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
const val TRACK_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO
/**
 * 44100 Hz mono 16-bit PCM gives 88200 bytes per second.
 */
const val SAMPLE_IN_RATE = 44100
const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
const val AUDIO_SOURCE = MediaRecorder.AudioSource.MIC

/**
 * Records 44100 Hz mono 16-bit PCM from the microphone into a .pcm file and plays it back through
 * a streaming AudioTrack. saveRecord converts that file to mp3 with FFmpeg.
 */
class RecordViewModel : ViewModel() {
    private lateinit var mContext: Context

    //录音用到的 AudioRecord 及其 buffer 大小
    private var audioRecord: AudioRecord? = null
    private var recordBufferSize = 0

    //录音文件
    var recordFilePath: String? = null
        private set

    private var _recordDuration = MutableLiveData<Long>()
    private val recordDuration: LiveData<Long>
        get() = _recordDuration

    private var _audioByteData = MutableLiveData<ByteArray>()
    val audioByteData: LiveData<ByteArray>
        get() = _audioByteData

    //播放状态
    private var _playState = MutableLiveData<PlayStatus>(PlayStatus.STOP)
    /**
     * Starts as STOP, so the first togglePlay calls startPlay.
     */
    private var playState: LiveData<PlayStatus> = _playState

    //录音状态 true：正在录制，false：暂停或终止
    private var _isRecording: MutableLiveData<Boolean> = MutableLiveData<Boolean>(false)
    private val isRecording: LiveData<Boolean>
        get() = _isRecording

    //暂停录音时将该标志设为 true，在开始录音时判断，追加录制或是新建录音文件，终止或删除录音时恢复成 false
    private var appendRecord = false

    //记录录制音频时长，pcm数据大小累加
    private var recordLength = 0
    //记录录音开始时间戳
    private var startRecordTime: Long = 0

    private var audioTrack: AudioTrack? = null
    private var trackBufferSize = 0
    private var trackLength = 0


    var amplitude = MutableLiveData<Double>()
    var recordIntervalTimes: MutableList<Long> = mutableListOf()
        private set

    private fun initAudioRecord() {
        recordBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_IN_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )


        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_IN_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            recordBufferSize
        )
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun initAudioTrack() {
        trackBufferSize = AudioTrack.getMinBufferSize(
            SAMPLE_IN_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        val attr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_IN_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()

        audioTrack = AudioTrack(
            attr,
            format,
            trackBufferSize,
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE
        )
    }

    val recordingState: LiveData<Boolean> get() {
        return isRecording
    }

    val recordingDuration: LiveData<Long> get() {
        return recordDuration
    }

    val playingState: LiveData<PlayStatus> get() {
        return playState
    }

    // 开始或暂停录音
    fun toggleRecord(context: Context) {
        mContext = context
        // isRecording starts as false and is only ever set to true or false, so the !! cannot
        // fail.
        if (!isRecording.value!!) {
            startRecord()
        } else {
            pauseRecord()
        }
    }

    // 开始或暂停播放
    suspend fun togglePlay() {
        if (playState.value == PlayStatus.PAUSE || playState.value == PlayStatus.STOP) {
            startPlay()
        } else {
            pausePlay()
        }
    }

    // 开始录音
    @SuppressLint("MissingPermission")
    private fun startRecord() {
        // 判断是否需要初始化录音配置
        if (audioRecord == null) {
            initAudioRecord()
        }

        // If construction failed, the state is not STATE_INITIALIZED and recording never starts.
        audioRecord?.let {
            // 判断录音配置初始化是否成功
            if (it.state != AudioRecord.STATE_INITIALIZED) {
                return
            }

            // 开始录音
            it.startRecording()

            // 记录录音开始时间
            startRecordTime = System.currentTimeMillis()
            // 更新录音状态
            _isRecording.value = true
            // The read loop runs off the main thread. It ends when pauseRecord, stopRecord or
            // deleteRecord sets the recording flag to false on the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                processData()
            }
        }

    }

    // 暂停录音
    private fun pauseRecord() {
        // 更新录音状态
        _isRecording.value = false

        // 将追加录制音频标志设置为true
        appendRecord = true

        // 释放AudioRecord实例
        audioRecord?.release()
        // Pausing drops the recorder completely, and startRecord builds a new one on resume.
        audioRecord = null
    }

    /**
     * A file is created only when recordFilePath is null. Later calls reuse that path, appending
     * after a pause and truncating otherwise.
     */
    private suspend fun processData() {
        withContext(Dispatchers.IO) {
            val record = audioRecord
            var outputStream: FileOutputStream? = null
            try {
                // 初始化录音文件
                var file: File
                if (recordFilePath == null) {
                    try {
                        // 初始化记录长度
                        recordLength = 0
                        var dirPath: String =
                            Environment.getExternalStorageDirectory().canonicalPath + File.separator + "Music/丸音/record"

                        // 检查目录是否存在，不存在则创建目录
                        var dirFile = File(dirPath)
                        if (!dirFile.exists()) {
                            dirFile.mkdirs()
                        }
                        // 根据时间戳生成录音文件名和路径
                        file = File(
                            dirFile.canonicalPath + File.separator + "record_" + StringUtils.getTimeStamp() + ".pcm"
                        )
                        // 检查文件是否存在，不存在则创建文件
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        recordFilePath = file.canonicalPath
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw e
                    }
                } else {
                    file = File(recordFilePath!!)
                }

                // 打印日志，显示录音文件路径和是否追加录制标志
                LogUtils.d("录音路径：" + recordFilePath + " " + appendRecord)

                // 根据是否追加录制标志创建输出流
                outputStream =
                    if (appendRecord) FileOutputStream(file, true) else FileOutputStream(file)

                // 初始化读取长度和缓冲区
                var readSise: Int
                var buffer = ByteArray(recordBufferSize)

                var count = 0
                var currentTimeMillis = System.currentTimeMillis()
                // The loop checks the LiveData value and the recorder on each pass, so the flag
                // change or a resumed recording's new recorder stops it after the current read.
                while (_isRecording.value!! && audioRecord === record) {
                    if (null != audioRecord) {
                        var currentTimeMillis = System.currentTimeMillis()
                        //r 是实际读取的数据长度，一般而言 r 会小于等于缓冲区 buffer 的长度
                        readSise = audioRecord!!.read(buffer, 0, recordBufferSize)
                        //处理 r 数据
                        when (readSise) {
                            AudioRecord.ERROR_INVALID_OPERATION -> continue
                            AudioRecord.ERROR_BAD_VALUE -> continue
                            // A read that returns 0 (SUCCESS) or ERROR ends the loop, while the
                            // two error codes above skip only this pass.
                            AudioRecord.SUCCESS, AudioRecord.ERROR -> break
                        }
                        outputStream.write(buffer, 0, readSise)
                        recordLength += readSise
                        //buffer 包含了 r 这部分实际录音数据，44100Hz 单声道 16bit 每秒 88200 字节
                        _recordDuration.postValue((recordLength / 88200f * 1000).toLong())
                        //PCM 数据实时处理
                        _audioByteData.postValue(buffer.copyOf())
                        //计算声音幅值
                        val amplitude = VolumeUtils.getVolume(buffer)
                        this@RecordViewModel.amplitude.postValue(amplitude)
                        count += 1
                        recordIntervalTimes.add(System.currentTimeMillis() - currentTimeMillis)
                    }
                }
                LogUtils.d("录音数量：$count 耗时：${System.currentTimeMillis() - currentTimeMillis}")
                LogUtils.d("录制时间间隔：${recordIntervalTimes.toTypedArray().contentToString()}")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    outputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // Pause and stop have already released and nulled audioRecord, and a resumed
                // recording owns a new one; in those cases nothing is released here.
                withContext(Dispatchers.Main) {
                    if (audioRecord === record) {
                        audioRecord?.stop()
                        audioRecord?.release()
                        audioRecord = null
                        _isRecording.value = false
                    }
                }
            }
        }

    }

    /**
     * Returns the mean square in dB: 10·log10(sum of squares / readSise). If every sample is 100,
     * the result is 10·log10(10000) = 40. If all samples are silent, the sum is 0 and the result
     * is negative infinity.
     */
    private fun getVolume(buffer: ShortArray, readSise: Int): Double {
        var volume = 0L
        for (i in buffer.indices) {
            volume += buffer[i] * buffer[i]
        }
        return 10 * log10((volume.toFloat() / readSise).toDouble())
    }

    // 终止录音
    fun stopRecord() {
        // 更新录音状态
        _isRecording.value = false

        // 设置追加录制标志为false
        appendRecord = false

        // 释放AudioRecord实例
        audioRecord?.release()
        audioRecord = null

        // 重置录制长度
        recordLength = 0
        // recordFilePath is kept, so play and save still find the file. The next startRecord
        // reuses it with appendRecord false, which truncates it.
        _recordDuration.value = 0L
    }

    // 删除录音
    fun deleteRecord(): RecordStatus {
        var status: RecordStatus = RecordStatus.NONE
        _isRecording.value = false
        appendRecord = false
        recordLength = 0
        _recordDuration.value = 0L

        // Returns NONE when there is no file. SUCCESS clears the path so the next recording makes
        // a new file. ERROR keeps the path.
        if (recordFilePath != null) {
            if (File(recordFilePath!!).delete()) {
                status = RecordStatus.SUCCESS
                recordFilePath = null
            } else {
                status = RecordStatus.ERROR
            }
        }
        return status
    }

    // 保存录音
    fun saveRecord(context: Context): LiveData<Resource<String>> {
        return liveData(context = Dispatchers.IO) {
            emit(Resource.loading(null))
            // With no recorded file, only the loading state is emitted.
            val pcmFile = recordFilePath ?: return@liveData
            // Every "pcm" in the path is replaced, for example "record_123.pcm" becomes
            // "record_123.mp3".
            val mp3File = recordFilePath!!.replace("pcm", "mp3")
            val convert = FFmpegUtils.convertPcmToMP3(pcmFile, mp3File)
            // Any nonzero result from the conversion is reported as a failure, and the media scan
            // runs only on success.
            if (convert != 0) {
                emit(Resource.error("格式转换失败"))
            } else {
                MediaUtils.scanFile(context, mp3File)
                emit(Resource.success(mp3File))
            }
        }
    }

    // 播放录音
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private suspend fun startPlay() {
        //判断是否需要继续播放
        if (audioTrack != null && audioTrack?.playState == AudioTrack.PLAYSTATE_PAUSED) {
            LogUtils.d("继续播放")
            audioTrack?.play()
            _playState.value = PlayStatus.PLAYING
        } else {
            if (audioTrack == null) {
                initAudioTrack()
            }
            if (recordFilePath != null) {
                LogUtils.d("开始播放 $trackBufferSize")
                _playState.value = PlayStatus.PLAYING

                audioTrack?.setPlaybackPositionUpdateListener(object :
                    AudioTrack.OnPlaybackPositionUpdateListener {
                    override fun onMarkerReached(track: AudioTrack?) {
                        LogUtils.d("onMarkerReached: ${audioTrack?.playbackHeadPosition}")
                    }

                    override fun onPeriodicNotification(track: AudioTrack?) {
                        LogUtils.d("onPeriodicNotification: ${audioTrack?.positionNotificationPeriod}")
                    }
                })
                withContext(Dispatchers.IO) {
                    val file = File(recordFilePath!!)

                    val fileInputStream = FileInputStream(file)
                    var dis = DataInputStream(fileInputStream)

                    // Each write is a quarter of the track's minimum buffer size.
                    var buffer = ByteArray(trackBufferSize / 4)
                    var count = 0
                    var currentTimeMillis = System.currentTimeMillis()
                    try {
                        while (true) {
                            // 暂停时等待恢复播放
                            if (audioTrack?.playState == AudioTrack.PLAYSTATE_PAUSED) {
                                continue
                            }
                            // stopPlay posts STOP, and this return leaves the loop on the next pass.
                            if (playState.value == PlayStatus.STOP) {
                                return@withContext
                            }
                            var r = dis.read(buffer)
                            when (r) {
                                AudioTrack.ERROR_INVALID_OPERATION -> continue
                                AudioTrack.ERROR_BAD_VALUE -> continue
                                // 读到 0 或文件结尾（-1）时结束播放
                                AudioTrack.SUCCESS, AudioTrack.ERROR -> break
                            }
                            audioTrack?.play()
                            audioTrack?.write(buffer, 0, r)
                            trackLength += r
                            // The playback position is shown through the recording-duration LiveData,
                            // using the same 88200 bytes/s rate.
                            _recordDuration.postValue((trackLength / 88200f * 1000).toLong())
                            count += 1
                        }
                        audioTrack?.stop()
                    } finally {
                        dis.close()
                    }
                    _playState.postValue(PlayStatus.STOP)
                    // Resetting to zero lets the next playback count from the start.
                    trackLength = 0
                    LogUtils.d("播放数量：$count 耗时：${System.currentTimeMillis() - currentTimeMillis}")
                    LogUtils.d("播放结束")
                }
            }
        }
    }

    // 暂停播放
    private fun pausePlay() {
        if (audioTrack != null && audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack?.pause()
            _playState.value = PlayStatus.PAUSE
        }
    }

    // 停止播放
    fun stopPlay() {
        audioTrack?.stop()
        _playState.postValue(PlayStatus.STOP)
        trackLength = 0
    }

    override fun onCleared() {
        super.onCleared()
        audioRecord?.release()
        // Nulled first so a playback loop still running skips the released track.
        val track = audioTrack
        audioTrack = null
        track?.release()
    }

    // 获取播放与录音缓冲区大小的比值
    fun getBufferSizeOffset(): Float {
        // For example, a track buffer of 8000 and a record buffer of 4000 give 2.0. Before any
        // recording, recordBufferSize is 0 and the result is infinity or NaN.
        return trackBufferSize.toFloat() / recordBufferSize
    }
}
