package com.google.android.exoplayer2.ext.mediasession;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;

/** Stand-in for ExoPlayer's mediasession extension 2.14: connects a MediaSessionCompat to a Player. */
public final class MediaSessionConnector {

    public interface CommandReceiver {
        boolean onCommand(Player player, ControlDispatcher controlDispatcher, String command, Bundle extras, ResultReceiver cb);
    }

    public interface PlaybackPreparer extends CommandReceiver {
        long getSupportedPrepareActions();
        void onPrepare(boolean playWhenReady);
        void onPrepareFromMediaId(String mediaId, boolean playWhenReady, Bundle extras);
        void onPrepareFromSearch(String query, boolean playWhenReady, Bundle extras);
        void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle extras);
    }

    private static final long BASE_ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;

    private final MediaSessionCompat mediaSession;
    private final ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private final Listener listener = new Listener();
    private Player player;
    private PlaybackPreparer playbackPreparer;
    private TimelineQueueNavigator queueNavigator;
    private String metadataKey;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void setPlayer(Player player) {
        if (this.player != null) this.player.removeListener(listener);
        this.player = player;
        if (player != null) {
            player.addListener(listener);
            mediaSession.setCallback(listener, new Handler(Util.getCurrentOrMainLooper()));
        }
        invalidate(true);
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
        invalidate(false);
    }

    public void setQueueNavigator(TimelineQueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        invalidate(true);
    }

    private void invalidate(boolean timelineChanged) {
        if (player == null) return;
        if (timelineChanged && queueNavigator != null) queueNavigator.onTimelineChanged(player);
        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
        }
        long actions = BASE_ACTIONS | (playbackPreparer != null ? playbackPreparer.getSupportedPrepareActions() : 0)
                | (queueNavigator != null ? TimelineQueueNavigator.ACTIONS : 0);
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, player.getCurrentPosition(), player.getPlaybackParameters().speed, SystemClock.elapsedRealtime())
                .setBufferedPosition(player.getBufferedPosition())
                .setActiveQueueItemId(player.getCurrentTimeline().isEmpty() ? MediaSessionCompat.QueueItem.UNKNOWN_ID : player.getCurrentWindowIndex())
                .build());
        mediaSession.setRepeatMode(player.getRepeatMode() == Player.REPEAT_MODE_ONE ? PlaybackStateCompat.REPEAT_MODE_ONE
                : player.getRepeatMode() == Player.REPEAT_MODE_ALL ? PlaybackStateCompat.REPEAT_MODE_ALL : PlaybackStateCompat.REPEAT_MODE_NONE);
        mediaSession.setShuffleMode(player.getShuffleModeEnabled() ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE);
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        if (queueNavigator != null && !player.getCurrentTimeline().isEmpty()) {
            MediaDescriptionCompat description = queueNavigator.getMediaDescription(player, player.getCurrentWindowIndex());
            metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                    .putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle())
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
            if (description.getMediaUri() != null) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, description.getMediaUri().toString());
            }
            if (player.getDuration() != C.TIME_UNSET) {
                metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
            }
        }
        MediaMetadataCompat built = metadata.build();
        String key = built.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) + built.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
                + built.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        if (!key.equals(metadataKey)) {
            metadataKey = key;
            mediaSession.setMetadata(built);
        }
    }

    private final class Listener extends MediaSessionCompat.Callback implements Player.Listener {

        @Override
        public void onEvents(Player player, Player.Events events) {
            invalidate(events.contains(Player.EVENT_TIMELINE_CHANGED));
        }

        @Override
        public void onPlay() {
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                controlDispatcher.dispatchPrepare(player);
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), C.TIME_UNSET);
            }
            controlDispatcher.dispatchSetPlayWhenReady(player, true);
        }

        @Override
        public void onPause() {
            controlDispatcher.dispatchSetPlayWhenReady(player, false);
        }

        @Override
        public void onStop() {
            controlDispatcher.dispatchStop(player, false);
        }

        @Override
        public void onSeekTo(long position) {
            controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), position);
        }

        @Override
        public void onSkipToNext() {
            controlDispatcher.dispatchNext(player);
        }

        @Override
        public void onSkipToPrevious() {
            controlDispatcher.dispatchPrevious(player);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            controlDispatcher.dispatchSeekTo(player, (int) id, C.TIME_UNSET);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            controlDispatcher.dispatchSetRepeatMode(player, repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE ? Player.REPEAT_MODE_ONE
                    : repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL || repeatMode == PlaybackStateCompat.REPEAT_MODE_GROUP
                    ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            controlDispatcher.dispatchSetShuffleModeEnabled(player, shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
                    || shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_GROUP);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            if (playbackPreparer != null) playbackPreparer.onCommand(player, controlDispatcher, command, extras, cb);
        }

        @Override
        public void onPrepare() {
            if (playbackPreparer != null) playbackPreparer.onPrepare(false);
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            if (playbackPreparer != null) playbackPreparer.onPrepareFromMediaId(mediaId, false, extras);
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            if (playbackPreparer != null) playbackPreparer.onPrepareFromSearch(query, false, extras);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            if (playbackPreparer != null) playbackPreparer.onPrepareFromUri(uri, false, extras);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (playbackPreparer != null) playbackPreparer.onPrepareFromMediaId(mediaId, true, extras);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (playbackPreparer != null) playbackPreparer.onPrepareFromSearch(query, true, extras);
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (playbackPreparer != null) playbackPreparer.onPrepareFromUri(uri, true, extras);
        }
    }
}
