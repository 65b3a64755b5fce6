/*
 * This fills media session queue entries from the description tag that toMediaSource attaches to
 * each timeline window.
 */
package com.syrino.ringtone.media.audioplay

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator

class PepperQueueNavigator(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {

    /**
     * A single Window instance is reused on every lookup.
     */
    private val window = Timeline.Window()

    override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
        // The cast needs windows built by toMediaSource.
        return player.currentTimeline.getWindow(windowIndex, window).tag as MediaDescriptionCompat
    }
}
