/*
 * Extension helpers that turn media metadata into ExoPlayer sources. Each progressive source is
 * tagged with a description whose extras also carry the full metadata bundle, and
 * PepperQueueNavigator reads that tag back.
 */
@file:JvmName("PepperPlaybackPreparerKt")

package com.syrino.ringtone.media.audioplay

import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.syrino.ringtone.model.work.PepperWork

/**
 * 将每个媒体资源转换后拼接成一个播放列表
 */
fun List<MediaMetadataCompat>.toMediaSource(dataSourceFactory: DataSource.Factory): ConcatenatingMediaSource {
    // Sources are added in list order, so window i is item i.
    val concatenatingMediaSource = ConcatenatingMediaSource()
    this.forEach {
        concatenatingMediaSource.addMediaSource(it.toMediaSource(dataSourceFactory))
    }
    return concatenatingMediaSource
}


/**
 * 获取音频内容标签中的MEDIA_URI
 */
val MediaMetadataCompat.mediaUri: Uri
    get() = Uri.parse(this.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))


/**
 * This works on the metadata's own description. If its extras are null, the safe call skips the
 * merge.
 */
val MediaMetadataCompat.fullDescription: MediaDescriptionCompat
    get() = description.also {
        // 把全部元数据并入description的extras
        it.extras?.putAll(bundle)
    }

/**
 * 用元数据中的地址生成渐进式播放资源，description作为标签
 */
fun MediaMetadataCompat.toMediaSource(dataSourceFactory: DataSource.Factory): ProgressiveMediaSource {
    return ProgressiveMediaSource.Factory(dataSourceFactory).apply {
        // The tag is what the queue navigator casts back to a description.
        setTag(fullDescription)
    }.createMediaSource(mediaUri)
}

/**
 * 用作品填写描述：mediaId为workId，副标题为作者名
 */
fun MediaDescriptionCompat.Builder.from(work: PepperWork): MediaDescriptionCompat.Builder =
    setMediaId(work.workId.toString())
        .setTitle(work.workName)
        .setSubtitle(work.accountName)
        .setMediaUri(Uri.parse(work.url))
