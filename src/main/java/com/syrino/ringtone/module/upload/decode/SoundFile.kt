package com.syrino.ringtone.module.upload.decode

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * An audio file decoded to 16-bit PCM, with one gain per 1024-sample frame.
 */
class SoundFile {
    interface ProgressListener {
        /** Returns false to stop decoding. */
        fun reportProgress(fractionComplete: Float): Boolean
    }

    inner class Exception(message: String) : java.lang.Exception(message)

    var mProgressListener: ProgressListener? = null
    lateinit var mFile: File
    var mFileSize = 0
    var mChannels = 0
    var mSampleRate = 0
    lateinit var mDecodedBytes: ByteBuffer
    lateinit var mDecodedSamples: ShortBuffer
    var mNumSamples = 0
    var mAvgBitRate = 0
    var mSamplesCount = 0
    var mFrameGains = IntArray(0)
    var mFrameLens = IntArray(0)
    var mFrameOffsets = IntArray(0)

    companion object {
        /**
         * Decodes an mp3, wav, 3gp(p), amr, aac, m4a or ogg file; null for a null path, another
         * extension, or when the progress listener stops decoding.
         */
        fun create(croppedFilePath: String?, progressListener: ProgressListener?): SoundFile? {
            croppedFilePath ?: return null
            val mInputFile = File(croppedFilePath)
            if (!mInputFile.exists()) {
                throw FileNotFoundException(croppedFilePath)
            }
            var soundFile: SoundFile? = null
            // The format is taken from the lowercased text after the last dot. Any
            // other extension, or none, leaves soundFile null.
            val splits = mInputFile.name.lowercase().split(".")
            val outputFormat =
                listOf("mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg")
            if (splits.size >= 2 && outputFormat.contains(splits[splits.size - 1])) {
                soundFile = SoundFile().apply {
                    mProgressListener = progressListener
                    // Read in the audio file so that we can display it.
                    val extractor = MediaExtractor()
                    var codec: MediaCodec? = null
                    try {
                    mFile = mInputFile
                    mFileSize = mFile.length().toInt()
                    extractor.setDataSource(mFile.path)

                    // Use the first audio track of the file.
                    val numTracks = extractor.trackCount
                    var trackIndex: Int
                    var af: MediaFormat? = null
                    trackIndex = 0
                    while (trackIndex < numTracks) {
                        af = extractor.getTrackFormat(trackIndex)
                        if (af.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                            extractor.selectTrack(trackIndex)
                            break
                        }
                        ++trackIndex
                    }
                    if (trackIndex == numTracks) {
                        throw this.Exception("No audio track found in $mFile")
                    }
                    // af is non-null here: an empty track list makes trackIndex equal
                    // numTracks, which throws above, and otherwise the loop read at
                    // least one format.
                    mChannels = af!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    mSampleRate = af.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    // Expected number of samples per channel, from the declared duration
                    val numFrames =
                        (af.getLong(MediaFormat.KEY_DURATION) / 1000000.0f * mSampleRate + 0.5f).toInt()
                    // Create decoder
                    val c = MediaCodec.createDecoderByType(af.getString(MediaFormat.KEY_MIME))
                    codec = c
                    c.configure(af, null, null, 0)
                    c.start()

                    // Copy the decoded samples into one growing byte buffer.
                    val inputBuffers = c.inputBuffers
                    var outputBuffers = c.outputBuffers
                    val info = MediaCodec.BufferInfo()
                    // Starts at 1 MiB and grows on demand below.
                    mDecodedBytes = ByteBuffer.allocate(1 shl 20)

                    var firstSampleData = true
                    var decodedSamplesSize = 0
                    var done = false
                    var numSamplesRead = 0
                    var decodedSamples = ByteArray(0)
                    while (true) {
                        // Read data from the file into the codec.
                        val inputBufferIndex = c.dequeueInputBuffer(100)
                        if (!done && inputBufferIndex >= 0) {
                            val sampleSize = extractor.readSampleData(
                                inputBuffers[inputBufferIndex],
                                0
                            )
                            // Only the very first sample is tested; firstSampleData is
                            // cleared after any sample is handled.
                            if (firstSampleData && af.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC && sampleSize == 2) {
                                // The first two bytes of an AAC stream hold stream info, not
                                // music data, so they are skipped instead of being decoded.
                                extractor.advance()
                                numSamplesRead += sampleSize
                            } else if (sampleSize < 0) {
                                // We have reached EOS on the input, just put an empty buffer into the input buffer queue
                                c.queueInputBuffer(
                                    inputBufferIndex,
                                    0,
                                    0,
                                    -1,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                // Once end of input is queued, no more input is read,
                                // but the loop keeps draining output until the decoder
                                // reports end of stream.
                                done = true
                            } else {
                                c.queueInputBuffer(
                                    inputBufferIndex,
                                    0,
                                    sampleSize,
                                    extractor.sampleTime,
                                    0
                                )
                                extractor.advance()
                                numSamplesRead += sampleSize
                                val progressListener = mProgressListener
                                if (progressListener != null &&
                                    !progressListener.reportProgress(numSamplesRead.toFloat() / mFileSize)
                                ) {
                                    // We are asked to stop reading the file.
                                    extractor.release()
                                    c.stop()
                                    c.release()
                                    // Returns null from create, so no partly
                                    // decoded file is handed out.
                                    return null
                                }
                            }
                            firstSampleData = false
                        }
                        // Get decoded stream from the decoder output buffers
                        val outputBufferIndex = c.dequeueOutputBuffer(info, 100)
                        if (outputBufferIndex >= 0 && info.size > 0) {
                            // The copy array only grows when a larger chunk arrives,
                            // and it is reused otherwise.
                            if (decodedSamplesSize < info.size) {
                                decodedSamplesSize = info.size
                                decodedSamples = ByteArray(decodedSamplesSize)
                            }
                            outputBuffers[outputBufferIndex].get(decodedSamples, 0, info.size)
                            outputBuffers[outputBufferIndex].clear()
                            // Check if buffer is big enough. Resize it if it's too small.
                            if (mDecodedBytes.remaining() < info.size) {
                                // Getting a rough estimate of the total size, allocate 20% more, and
                                //   make sure to allocate at least 5MB more than what is needed now.
                                val position = mDecodedBytes.position()
                                // Rough total size extrapolated from progress so far,
                                // plus 20%. With 2 MiB decoded from 500 KB of a 1 MB
                                // file, the ratio is 2 and newSize is about 4.8 MiB;
                                // that gives only 2.8 MiB of headroom, so the check
                                // below raises it.
                                var newSize =
                                    (position * (1.0 * mFileSize / numSamplesRead) * 1.2).toInt()
                                // The new buffer always leaves room for this output
                                // chunk plus 5 MiB. Because of that, newSize always
                                // exceeds the old capacity, and the whole old buffer
                                // fits in the copy below.
                                if (newSize - position < info.size + 5 * (1 shl 20)) {
                                    newSize = position + info.size + 5 * (1 shl 20)
                                }
                                var tmpBuffer: ByteBuffer? = null
                                // Allocation is tried up to 10 times. If every attempt
                                // throws OutOfMemoryError, the break below leaves the
                                // decode loop, and only the samples decoded so far are
                                // kept.
                                var retry = 10
                                while (retry > 0) {
                                    try {
                                        tmpBuffer = ByteBuffer.allocate(newSize)
                                        break
                                    } catch (oome: OutOfMemoryError) {
                                        retry--
                                    }
                                }
                                if (retry == 0) {
                                    // we failed all the attempts, give up reading the audio
                                    break
                                }
                                // Copy the data into the new buffer
                                mDecodedBytes.rewind()
                                // rewind() keeps the old limit at capacity, so put()
                                // copies the entire old buffer; restoring the position
                                // afterwards makes later writes continue where they
                                // left off.
                                tmpBuffer!!.put(mDecodedBytes)
                                mDecodedBytes = tmpBuffer
                                mDecodedBytes.position(position)
                            }
                            mDecodedBytes.put(decodedSamples, 0, info.size)
                            c.releaseOutputBuffer(outputBufferIndex, false)
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = c.outputBuffers
                        }
                        // Decoding stops at the end-of-stream flag, or once the
                        // decoded 16-bit frames reach numFrames. For stereo 44100 Hz
                        // audio of 3 s, that is 132300 frames, or 529200 bytes.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 ||
                            mDecodedBytes.position() / (mChannels * 2) >= numFrames
                        ) {
                            break
                        }
                    }
                    // Sample count per channel: bytes divided by channels times 2. For
                    // example, 529200 bytes of stereo audio gives 132300.
                    mNumSamples = mDecodedBytes.position() / (mChannels * 2) // One sample = 2 bytes.
                    mDecodedBytes.rewind()
                    mDecodedBytes.order(ByteOrder.LITTLE_ENDIAN)
                    mDecodedSamples = mDecodedBytes.asShortBuffer()
                    // Average bit rate in kbit/s: file bits divided by seconds,
                    // divided by 1000. A 1000000-byte file with 2646000 samples at
                    // 44100 Hz (60 s) gives about 133.
                    mAvgBitRate = (mFileSize * 8 * (mSampleRate.toFloat() / mNumSamples) / 1000).toInt()
                    extractor.release()
                    c.stop()
                    c.release()
                    } catch (e: Throwable) {
                        extractor.release()
                        codec?.release()
                        throw e
                    }

                    // Allocate and initialize the vectors, one entry per 1024 samples.
                    mSamplesCount = mNumSamples / 1024
                    if (mNumSamples % 1024 != 0) {
                        mSamplesCount++
                    }
                    mFrameGains = IntArray(mSamplesCount)
                    mFrameLens = IntArray(mSamplesCount)
                    mFrameOffsets = IntArray(mSamplesCount)
                    // Bytes of compressed input per 1024-sample frame at the average
                    // bit rate. At 44100 Hz and 128 kbit/s this is about 371.
                    val frameLen = (1024.toFloat() / mSampleRate * (mAvgBitRate * 1000 / 8)).toInt()
                    for (i in 0 until mSamplesCount) { // frame by frame...
                        var gain = -1
                        for (j in 0 until 1024) { // get the frame gain...
                            var value = 0
                            for (k in 0 until mChannels) {
                                // In the last partial frame the buffer can run out;
                                // missing samples then add nothing, so the frame is
                                // padded with silence.
                                if (mDecodedSamples.remaining() > 0) {
                                    value += abs(mDecodedSamples.get().toInt())
                                }
                            }
                            // The channels are averaged per sample, and the frame gain
                            // is the loudest such average. It is stored as a square
                            // root, so a peak of 16384 becomes 128.
                            value = value / mChannels
                            if (gain < value) {
                                gain = value
                            }
                        }
                        mFrameGains[i] = sqrt(gain.toDouble()).toInt()
                        mFrameLens[i] = frameLen
                        // Offsets are computed from i directly rather than summed, so
                        // rounding does not accumulate; frame 2 at the rate above
                        // starts near 742.
                        mFrameOffsets[i] =
                            (1024.toFloat() / mSampleRate * (mAvgBitRate * 1000 / 8 * i)).toInt()
                    }
                    // Rewound so that later readers of the samples start from the
                    // first one.
                    mDecodedSamples.rewind()
                }
            }
            return soundFile
        }
    }
}
