/*
 * Prepares the ExoPlayer for the media session connector. It keeps a replaceable list of media
 * items, turns it into metadata and then into one concatenated source through the toMediaSource
 * extensions, and seeks to the requested item. A URI request bypasses the list and plays a single
 * fixed-label entry. onPrepare and onPrepareFromSearch do nothing, and onCommand reports every
 * custom command as unhandled.
 */
package com.syrino.ringtone.media.audioplay

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.upstream.DataSource
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.utils.LogUtils

/*
    Player准备器，主要是用于准备Player的各种内容，例如：
    音源：例如加载的媒体资源，用于播放
    Player属性的设置：例如进度
 */
class PepperPlaybackPreparer(private var itemList: List<MediaBrowserCompat.MediaItem>, private val exoPlayer: ExoPlayer, private val dataSourceFactory: DataSource.Factory) : MediaSessionConnector.PlaybackPreparer {

    /**
     * The string templates turn a null title, subtitle or URI into the text "null" instead of
     * leaving the key out.
     */
    private fun buildMetadataList(list: List<MediaBrowserCompat.MediaItem>): List<MediaMetadataCompat> {
        return list.map { item ->
            MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.mediaId)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "${item.description.title}")
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "${item.description.subtitle}")
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "${item.description.mediaUri}")
                    .build()
        }
    }

    override fun onCommand(player: Player, controlDispatcher: ControlDispatcher, command: String,
                           extras: Bundle?, cb: ResultReceiver?) = false

    override fun getSupportedPrepareActions(): Long = 304182L

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
    }

    override fun onPrepare(playWhenReady: Boolean) {
    }

    /* 准备媒体资源和指定播放内容。
        一、如果extras中带有播放列表，则用它替换当前的媒体列表
        二、根据mediaId在媒体列表中找到要播放的元素
        三、将整个列表转换为播放列表的MediaSource，准备完成后跳转到该元素的位置
     */
    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        // The extras may carry a list of PepperWork parcelables. When present, it replaces
        // itemList for this call and for later ones.
        val playlist = extras?.getParcelableArrayList<PepperWork>("ms_action_extra_playlist")
        if (playlist != null) {
            // Each work becomes a playable item whose description is filled by
            // MediaDescriptionCompat.Builder.from.
            itemList = playlist!!.map {
                MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder().from(it).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
            }.toMutableList()
        }
        // find returns the first item with a matching id. With no match, nothing is prepared and
        // the player keeps its current source.
        var itemToPlay = itemList.find {
            it.mediaId == mediaId
        }
        LogUtils.d("PRE: From media id $mediaId")
        if (itemToPlay != null) {
            LogUtils.d("PRE: item is not null")
            // The whole list is built into the source, not just the chosen item, so the player can
            // move to the neighbouring items.
            val audioSource = buildMetadataList(itemList).toMediaSource(dataSourceFactory)
            // The window index equals the list position because toMediaSource keeps the list
            // order.
            val initialWindowIndex = itemList.indexOf(itemToPlay)
            exoPlayer.prepare(audioSource)
            //第二个参数为播放进度，为0表示从头开始播放
            exoPlayer.seekTo(initialWindowIndex, 0L)
        }
    }


    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        // This builds a one-item list with fixed id "-1" and fixed preview labels, so the only
        // window is index 0.
        val audioSource = listOf(
                MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "-1")
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Previewing")
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "preview content")
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri.toString())
                        .build()
        ).toMediaSource(dataSourceFactory)
        exoPlayer.prepare(audioSource)
        //第二个参数为播放进度，为0表示从头开始播放
        exoPlayer.seekTo(0, 0L)
    }
}
