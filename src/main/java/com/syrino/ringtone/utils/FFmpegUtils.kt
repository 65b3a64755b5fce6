package com.syrino.ringtone.utils

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.arthenica.mobileffmpeg.FFmpeg
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 音频截取可以使用该命令：
 * ```
 * cmd: ffmpeg -i 输入文件路径 -vn -acodec copy -ss 开始时间 -t 持续时间 输出文件名
 * ```
 *
 * 例如： 截取输人文件的前20玩， 输人文件名为input.mp3, 输出文件名为output.mp3
 *
 * ```
 * ffmpeg -i input.mp3 -vn -acodec copy -ss 00:00:20 -t 00:00:10 output.mp3
 * ```
 *
 * 四行命令将音频中人声和伴奏分离
 * ```
 * FFmpeg -i mix.mp3 -ac 2 -filter_complex channelsplit left.mp3 ffmpeg -i mix.mp3 -ac 2 -filter_complex channelsplit right.mp3 1ft 表示左声道，伴奏 ffmpeg -i left.mp3 -ac 2 -filter_complex channelsplit left_l.mp3 ffmpeg -1 left.mp3 -ac 2 -filter_complex channelsplit lefLr. mp3 left l 和 Left_r 区别不大，一个是只有立体声左声道，一个是只有立体声右声道，人声可以听到声音，最初。
 *
 * ```
 *
 * 原声-人声 （无损）=伴奏， 不同的伴奏混合后的音频：“图层+伴奏A+伴奏B”得混合视频
 * ```
 * ffmpeg -i person.mp3 -i A.mp3 -i B.mp3 -filter_complex amix=inputs=3 output.mp3
 * ```
 *
 *
 */

object FFmpegUtils {


    fun cropAudio(context: Context, originPath: String, outputPath: String?, startPosition: Int, duration: Int): Pair<Int, String> {
        val target = outputPath ?: FileUtils.getPathWithTag(context, originPath)
        // Duration is in milliseconds and is truncated to whole seconds, so 9500 gives "-t 9".
        // Because -ss comes after -i, ffmpeg reads from the start and discards output until that
        // point. With stream copy, the cut lands on packet boundaries.
        val cmd = arrayOf("-i", originPath, "-vn", "-acodec", "copy", "-ss", NowPlayingMetadata.timestampToMSSWithDefaultZero(context, startPosition.toLong()), "-t", "${duration / 1000}", target)
        LogUtils.println("输入输出路径：$originPath $target")
        return Pair(FFmpeg.execute(cmd), target)
    }

    suspend fun cropAudio(startTime: Float, endTime: Float, originFilePath: String, targetFilePath: String): Int {
        // FFmpeg.execute blocks until ffmpeg exits, so it runs off the main thread.
        return withContext(Dispatchers.IO) {
            val cmd = arrayOf("-i",originFilePath,"-ss",startTime.toString(),"-t", ((endTime-startTime)).toString(),"-acodec","copy",targetFilePath)
            LogUtils.d("Crop Command: "+cmd.contentToString())
            FFmpeg.execute(cmd)
        }
    }

    /**
     * This emits loading first, then exactly one of error or success, decided by a non-zero exit
     * code.
     */
    fun cropAudioBetween(context: Context, originFilePath: String, targetFilePath: String, startPosition: Int, endPosition: Int):LiveData<Resource<Nothing?>> = liveData(Dispatchers.IO){
        emit(Resource.loading(null))
        // The second value is a length, not an end time. For example, start 5000 and end 20000
        // give a 15000 ms span.
        val command = arrayOf("-i",originFilePath,"-ss",NowPlayingMetadata.timestampToMSSWithDefaultZero(context, startPosition.toLong()),"-t", NowPlayingMetadata.timestampToMSSWithDefaultZero(context, (endPosition - startPosition).toLong()),"-acodec","copy",targetFilePath)
        LogUtils.d("Crop Command: "+command.contentToString())
        val result = FFmpeg.execute(command)
        if(result != 0){
            emit(Resource.error("裁剪失败"))
        } else {
            emit(Resource.success(null))
        }
    }

    fun covertVideoToAudio(originPath: String, outputPath: String): Int {
        // The whole command is one string split on spaces, so paths containing spaces become
        // separate arguments. 192000 is the bitrate in bits per second.
        val eee = "-i $originPath -f mp3 -ab 192000 -vn $outputPath"
        LogUtils.println("输入输出路径：$originPath $outputPath")
        return FFmpeg.execute(eee)
    }

    /**
     * 转换为.wav格式
     */
    fun covertMP3ToWav(filePath: String, outputFilePath: String): Int {
        val cmd = arrayOf("-i",filePath,"-f","wav",outputFilePath)
        return FFmpeg.execute(cmd)
    }

    /**
     * 讲PCM编码的wav文件转为平常所见的.mp3音频文件。
     */
    fun covertWavToMP3(filePath: String, outputFilePath:String):Int{
        // -y overwrites an existing output file instead of waiting for confirmation.
        val cmd = arrayOf("-i",filePath,"-f", "mp3", "-acodec", "libmp3lame" ,"-y",outputFilePath)
        return FFmpeg.execute(cmd)
    }

    /**
     * 混音
     * targetFilePath 将音频写入到指定的文件中
     */
    suspend fun mixAudio(targetFilePath: String, filePath: Array<String>):Int{
        return withContext(Dispatchers.IO){
            val number = filePath.size
            val addCmd = arrayListOf<String>()
            for (path in filePath) {
                addCmd.add("-i")
                addCmd.add(path)
            }
            addCmd.add("-filter_complex")
            // The inputs count must equal the number of -i entries added above. duration=first
            // makes the mix as long as the first path in the array.
            addCmd.add("amix=inputs=$number:duration=first")
            addCmd.add("-strict")
            addCmd.add("-$number")
            addCmd.add(targetFilePath)
            val cmd = addCmd.toTypedArray()
            LogUtils.d("Mix Command: "+cmd.contentToString())
            FFmpeg.execute(cmd)
        }
    }

    fun video(originFilePath: String,anotherFilePath: String, beatsFilePath: String,targetFilePath: String):Int{
        // ffmpeg -liinitialVideo -i initialAudio ouput
        return FFmpeg.execute("-i $anotherFilePath -vcodec copy -f mp4 /data/data/com.example.mixaudiodemo/cache/mix.mp4")
    }

    fun offsetVideo(path: String, delayedPath: String, output: String):Int{
        // -itsoffset applies to the input that follows it, delaying delayedPath by 3.84 seconds
        // relative to path.
        return FFmpeg.execute("-i $path -itsoffset 3.84 -i $delayedPath -codec copy $output")
    }

    /**
     * 生成一个空白的音频，param 0-2 adevice, param 2-0 input, param 3-0 format fLT
     * -i Or -f Input output fLit, -ar sample rate, -af audio filter
     * -c:a 音频解码器，-y Overwrite output fLiles without asking
     *
     * 静音音频
     * ffmpeg -f lavfi -i anullsrc -t 10 output.mp3
     *  ffmpeg -f lavfi -i anullsrc -t 60 -c:a libmp3lame -b:a 128k -ar 44100 -ac 2 output.mp3 -y
     *  anullsrc -f lavfi -i anullsrc=channel_layout="stereo":sample_rate=48000
     *  接受输入流时，生成与输入流的有效金钗图相同大小的 RGB/BGR视频
     *  使用方法： color=c=white:s=100X100 output.mp4
     *
     * 在视频中增加比特时间信息，bitstreamFilter h264_mp4toannexb
     * name of the first bit stream filter to apply
     *
     */
    suspend fun silenceAudio(second: Float, targetFilePath: String):Int{
        return withContext(Dispatchers.IO){
            // Writes `second` seconds of silence. The output format follows the target file
            // extension.
            FFmpeg.execute("-f lavfi -i anullsrc -t $second $targetFilePath")
        }
    }

    /**
     * Concat
     */
    suspend fun concatAudio(originFilePath: String, concatFilePath: String, filterLoop: Int, targetFilePath: String): Int{
        return withContext(Dispatchers.IO){
            val addCmd = StringBuffer().apply {
                append("-i $originFilePath ")
                for (i in 0 until filterLoop){
                    append("-i $concatFilePath ")
                }
                append("-filter_complex '")
                for (i in 0 until filterLoop){
                    append("[$i:0]")
                }
                // With filterLoop = 2, this builds "[0:0][1:0][2:0]concat=n=3:v=0:a=1[out]". That
                // is the original followed by two copies, audio only, using the first stream of
                // each input. With filterLoop = 0 it yields only the original.
                append("[$filterLoop:0]concat=n=${filterLoop+1}:v=0:a=1[out]' ")
                append("-map ")
                append("'[out]' ")
                append(targetFilePath)
            }
            FFmpeg.execute(addCmd.toString())
        }
    }

    /**
     * 打印命令
     */
    private fun printArray(commands: ArrayList<String>) {
        StringBuffer().apply {
            commands.forEach {
                append("$it ")
            }
        }.run {
            LogUtils.d("Concat Command: $this")
        }
    }

    /**
     * -y acodec libmp3lame -b:a 320k -ar 44100 -ac 2 -joint_stereo 1 -filter_complex alimiter=limit=0.8
     * ffrnpg -i input.mp3 -filter_complex[0:a] volume=1.8,[0:a]apad=pad_dur=4[out] -map[out] output.aac
     */
    suspend fun addLimit(input: String, output: String, limit: Float = 0.2f):Int{
        return withContext(Dispatchers.IO){
            // The limit is a linear amplitude ceiling. The output is always re-encoded as 320k
            // stereo MP3 at 44100 Hz.
            FFmpeg.execute("-i $input -y -acodec libmp3lame -b:a 320k -ar 44100 -ac 2 -joint_stereo 1 -filter_complex alimiter=limit=$limit $output")
        }
    }

    /**
     * @see "ffmpeg -ac 2 -ar 48000 -y -f s16be -acodec pcm_s16le -i mix.pcm m1.mp3"
     */
    suspend fun convertPcmToMP3(filePath: String, outputPath: String): Int {
        return withContext(Dispatchers.IO){
            // Raw PCM has no header, so the format, channel count and sample rate given before -i
            // must match how the data was written. A mismatch plays back at the wrong speed or
            // pitch.
            FFmpeg.execute("-y -f s16le -ac 1 -ar 44100 -acodec pcm_s16le -i $filePath $outputPath")
        }
    }

    /**
     * 压缩音频
     */
    suspend fun compressAudio(filePath: String, outputPath: String):Int{
        return withContext(Dispatchers.IO){
            val cmd = arrayOf("-i",filePath,"-b:a", "320k", "-acodec", "mp3", "-ar", "44100", "-ac", "2", outputPath)
            FFmpeg.execute(cmd)
        }
    }


}
