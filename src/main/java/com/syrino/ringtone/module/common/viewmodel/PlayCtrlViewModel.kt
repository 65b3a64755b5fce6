/*
 * Connects screens to a media service connection. Play, pause, seek, skip and repeat/shuffle
 * commands go out through the connection's transport controls, and the service's playback state
 * and metadata come back as LiveData. The ViewModel keeps its own copy of the current play list of
 * works. It passes that list to the service as a parcelable extra when it starts a new item, and
 * uses it to map the playing media id back to a work. Two forever-observers registered in init
 * feed updateState, which publishes NowPlayingMetadata, reports plays to the backend and logs
 * analytics events, while a main-looper handler polls the position at a fixed interval. onCleared
 * must run to detach the observers and end the polling loop.
 */
package com.syrino.ringtone.module.common.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.media.audioplay.EMPTY_PLAYBACK_STATE
import com.syrino.ringtone.media.audioplay.MusicServiceConnection
import com.syrino.ringtone.media.audioplay.NOTHING_PLAYING
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.model.log.Channel
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.discovery.viewmodel.PlayMode
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.Event
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Default polling period that Factory uses when no interval is given: one position update per
 * second.
 */
private const val POSITION_UPDATE_INTERVAL_MILLIS = 1000L

class PlayCtrlViewModel(
    application: Application,
    private val musicServiceConnection: MusicServiceConnection,
    private val positionUpdateIntervalMillis: Long
) : AndroidViewModel(application) {

    /**
     * Cache behind nowPlayingPepperWork. The getter refreshes it lazily from service metadata, and
     * only clearPlayingList resets it to null.
     */
    private var _nowPlayingPepperWork: PepperWork? = null

    /**
     * Returns the work whose id matches the media id the service reports as playing. The list is
     * searched only when the cached work's id differs from that id, so repeated reads cost little.
     * If the id is not in nowPlayingList, the cache becomes null. When the service reports no
     * metadata, the previous cached value is returned unchanged.
     */
    val nowPlayingPepperWork: PepperWork?
        get() {
            musicServiceConnection.nowPlaying.value?.let { metadata ->
                val mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                if (_nowPlayingPepperWork?.workId?.toString() != mediaId) {
                    _nowPlayingPepperWork = nowPlayingList.find {
                        it.workId.toString() == mediaId
                    }
                }
            }
            return _nowPlayingPepperWork
        }

    /**
     * Last work sent in a backend play report; updateState compares against it so playing/paused
     * states are reported once per work.
     */
    private var lastPepperWork: PepperWork? = null

    private val accountApi = ApiClient.createService(AccountApi::class.java)

    private val workApi = ApiClient.createService(PepperWorkApi::class.java)


    /**
     * Posted by updateState only once service metadata carries a non-zero duration;
     * clearPlayingList posts null.
     */
    val nowPlayingMetadata = MutableLiveData<NowPlayingMetadata>()

    /**
     * Position in milliseconds, seeded with 0 so observers and the end-of-track check in
     * mediaMetadataObserver have a value from the start.
     */
    val mediaPosition = MutableLiveData<Long>().apply {
        postValue(0L)
    }

    var accountId: Long = -1L


    /**
     * onCleared sets this to false, which stops checkPlaybackPosition from scheduling its next
     * tick.
     */
    private var updatePosition = true

    /**
     * List last set by playMedia or deleteMedia. The getter, the avatar and creator lookups, and
     * the analytics events all resolve media ids against it.
     */
    private var nowPlayingList: List<PepperWork> = listOf()

    /**
     * Previous list, kept so the play-time event for the track that just ended can still find its
     * work after the list has been replaced.
     */
    private var lastPlayingList: List<PepperWork> = listOf()

    /**
     * Last state sent in a play report. It starts as buffering, which updateState never reports,
     * so the first stopped-type state always counts as new.
     */
    private var lastPlayState = PlaybackStateCompat.STATE_BUFFERING

    /**
     * Media id whose PLAY event was logged last; stops mediaMetadataObserver from logging one
     * track twice when metadata is emitted again.
     */
    private var lastLoggedMediaId: String? = null

    /**
     * Serialises the report coroutines launched by updateState so that reading and updating
     * lastPepperWork and lastPlayState cannot interleave.
     */
    private val reportMutex = Mutex()


    /**
     * Carries true when a play command was issued or the service reports playing/buffering, and
     * false after pause or stop.
     */
    private val _playItemEvent = MutableLiveData<Event<Boolean>>()
    val playItemEvent: LiveData<Event<Boolean>>
        get() = _playItemEvent

    /**
     * Plays a URI directly, or toggles play/pause if that URI is already loaded. "Loaded" means
     * the state is playing, buffering or paused and the URI string equals the current metadata's
     * media URI.
     */
    fun playUri(uri: Uri) {
        val transportControls = musicServiceConnection.transportControls
        val mediaMetadata = musicServiceConnection.nowPlaying.value

        val playbackState = musicServiceConnection.playbackState.value
        val enabled =
            playbackState != null && (playbackState.state == PlaybackStateCompat.STATE_PLAYING || playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PAUSED)


        if (enabled && uri.toString() == mediaMetadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)) {
            // This mediaItem is already playing, so pause/play/resume it.
            toggleCurrentPlaybackState()
        } else {
            // This mediaItem is NOT playing, so start playing it.
            transportControls.playFromUri(uri, null)
            transportControls.play()
            _playItemEvent.postValue(Event(true))
        }
    }

    /**
     * Same flow as playUri, but both the fresh start and the resume from the toggle begin at
     * startPos milliseconds. pauseAllowed false keeps a playing item playing instead of pausing
     * it.
     */
    fun playUriWithPos(uri: Uri, pauseAllowed: Boolean = true, startPos: Int = 0, endPos: Int = 0) {
        val transportControls = musicServiceConnection.transportControls
        val mediaMetadata = musicServiceConnection.nowPlaying.value

        val playbackState = musicServiceConnection.playbackState.value
        val enabled =
            playbackState != null && (playbackState.state == PlaybackStateCompat.STATE_PLAYING || playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PAUSED)


        if (enabled && uri.toString() == mediaMetadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)) {
            // This mediaItem is already playing, so pause/play/resume it.
            toggleCurrentPlaybackStateWithPos(pauseAllowed, startPos, endPos)
        } else {
            // This mediaItem is NOT playing, so start playing it from startPos.
            transportControls.playFromUri(uri, null)
            // The seek sits between loading and play so playback starts at the offset; for
            // example, startPos 15000 begins 15 seconds in.
            transportControls.seekTo(startPos.toLong())
            transportControls.play()
            _playItemEvent.postValue(Event(true))
        }
    }

    /**
     * Inserts the work right after the cached current work and plays it with the new list. If the
     * current work is absent or nothing is cached, the item goes to index 0; for example, a
     * current item at index 2 of [a,b,c,d] puts the new one at index 3. Returns playMedia's
     * result, which is false when the item was already loaded and only toggled.
     */
    fun insertMedia(mediaItem: PepperWork, channel: Channel): Boolean {
        // Sets the channel on the passed object itself, so any other list holding the same work
        // sees the change.
        mediaItem.channel = channel
        var newCurrentPos = 0
        val newList = nowPlayingList.toMutableList().apply {
            // Matches with == against the cached _nowPlayingPepperWork, not the getter, so the
            // position depends on the last getter read.
            val index = indexOfFirst { it == _nowPlayingPepperWork }
            if(index<0){
                newCurrentPos = 0
            }else{
                newCurrentPos = index + 1
            }

            add(newCurrentPos,mediaItem)
        }


        // Uses playMedia's default UNKNOWN channel, so the other items keep the channels they
        // already have.
        return playMedia(mediaItem,newList)
    }

    /**
     * Removes the work from the play list and, if it was the one playing, starts the item that now
     * sits at its index. Precondition: the work must be in nowPlayingList, because indexOf returns
     * -1 otherwise and removeAt(-1) throws.
     */
    fun deleteMedia(mediaItem: PepperWork, channel:Channel = Channel.MUSIC_PAGE){
        var newCurrentPos = 0
        var deletePos = 0
        val newList = nowPlayingList.toMutableList().apply {
            // Index of the playing work before removal. It is -1 when none is cached, which never
            // equals a valid deletePos, so nothing restarts.
            newCurrentPos = indexOfFirst { it == _nowPlayingPepperWork }
            deletePos = indexOf(mediaItem)
            removeAt(deletePos)

        }

        // Unless the channel is UNKNOWN, every remaining item is restamped; the default MUSIC_PAGE
        // relabels the whole list.
        lastPlayingList = nowPlayingList
        nowPlayingList = if(channel==Channel.UNKNOWN){
            newList
        }else{
            newList.map {
                it.channel = channel
                it
            }
        }

        // Example: removing the playing b at index 1 of [a,b,c] leaves [a,c] and plays c (1 % 2 =
        // 1), while removing the playing c at index 2 plays a (2 % 2 = 0). An empty result plays
        // nothing.
        if(newList.size>0&&newCurrentPos==deletePos) {
            // Wrap to the start when the deleted item was the last one
            playMedia(newList[newCurrentPos % newList.size],newList)
        }
    }

    /**
     * 设置当前的媒体播放，一个播放列表,暂停控制
     */
    fun playMedia(
        mediaItem: PepperWork,
        playList: List<PepperWork>,
        channel: Channel = Channel.UNKNOWN,
        pauseAllowed: Boolean = true
    ): Boolean {
        // Saves the old list for analytics and then stores the new one. Unless the channel is
        // UNKNOWN, each item gets that channel; map returns the same objects, so playList's items
        // are changed too.
        lastPlayingList = nowPlayingList
        nowPlayingList = if (channel == Channel.UNKNOWN) {
            playList
        } else {
            playList.map {
                it.channel = channel
                it
            }
        }
        val nowPlaying = musicServiceConnection.nowPlaying.value
        val transportControls = musicServiceConnection.transportControls

        val playbackState = musicServiceConnection.playbackState.value
        val enabled =
            playbackState != null && (playbackState.state == PlaybackStateCompat.STATE_PLAYING || playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PAUSED)
        LogUtils.d( "Playing: " + mediaItem?.url)
        // If the requested work's id equals the loaded media id, the method only toggles and
        // returns false. Otherwise it hands the whole list to the service and returns true.
        val isPrepared = enabled
        if (isPrepared && (mediaItem?.workId?.toString() == nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        ) {
            toggleCurrentPlaybackState(pauseAllowed)
            return false
        } else {
            val bundle = Bundle()
            val objects = playList
            // The list travels under the "ms_action_extra_playlist" extra as an ArrayList copy of
            // playList, whose items already carry the channel set above.
            bundle.putParcelableArrayList(
                "ms_action_extra_playlist",
                ArrayList(objects)
            )
            transportControls.playFromMediaId(
                mediaItem?.workId.toString(),
                bundle

            )
            transportControls.play()
            _playItemEvent.postValue(Event(true))

        }
        return true
    }

    /**
     * Posts the current active state again so a play button can refresh. Does nothing when the
     * service has not yet reported a state.
     */
    fun togglePlayItemEvent(){
        val playbackState = musicServiceConnection.playbackState.value
        playbackState?.apply {
            _playItemEvent.postValue(
                Event(
                    state == PlaybackStateCompat.STATE_PLAYING
                            || state == PlaybackStateCompat.STATE_BUFFERING
                )
            )
        }

    }


    /**
     * Returns true if the current item is playing or buffering. If it is
     * paused or stopped, this will return false.
     */
    val currentPlaybackState: Boolean get() {
        val playbackState = musicServiceConnection.playbackState.value
        return playbackState != null && (playbackState.state == PlaybackStateCompat.STATE_PLAYING || playbackState.state == PlaybackStateCompat.STATE_BUFFERING)
    }

    /**
     * Wrapper to support the UI (play/pause button state) and allow calling code to easily
     * handle changing a [MediaItem]'s playing state without needing to explicitly check
     * or pass in the current [PlaybackStateCompat].
     *
     * @see currentPlaybackState
     */
    fun toggleCurrentPlaybackState(pauseAllowed:Boolean = true) {
        val transportControls = musicServiceConnection.transportControls

        val playbackState = musicServiceConnection.playbackState.value
        if (playbackState != null) {
            val enabled = playbackState.state == PlaybackStateCompat.STATE_PLAYING
                    || playbackState.state == PlaybackStateCompat.STATE_BUFFERING
            // With pauseAllowed false, an active item falls through to the play branch and is sent
            // play again instead of pausing. For example, playMedia(item, list, pauseAllowed =
            // false) on the current item keeps it playing.
            if (enabled && pauseAllowed) {
                transportControls.pause()
                _playItemEvent.postValue(Event(false))
            } else {
                // Play is sent when the action mask has ACTION_PLAY, or has ACTION_PLAY_PAUSE
                // while paused. Otherwise only a warning is logged and the state is left as it is.
                if ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L)
                    || (
                            (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
                                    playbackState.state == PlaybackStateCompat.STATE_PAUSED
                                    )
                            )
                ) {
                    transportControls.play()
                    _playItemEvent.postValue(Event(true))
                } else {
                    Log.w("TAG",
                        "Playable item playback state toggled but neither play nor pause are enabled!" +
                                " (mediaId=${musicServiceConnection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)})"
                    )
                }
            }
        }
    }

    /**
     * Same decision as toggleCurrentPlaybackState, but a resume first seeks to startPos, so a
     * paused clip restarts from its start offset instead of where it stopped.
     */
    private fun toggleCurrentPlaybackStateWithPos(pauseAllowed: Boolean = true, startPos: Int = 0, endPos: Int = 0) {
        val transportControls = musicServiceConnection.transportControls

        val playbackState = musicServiceConnection.playbackState.value
        if (playbackState != null) {
            val enabled = playbackState.state == PlaybackStateCompat.STATE_PLAYING
                    || playbackState.state == PlaybackStateCompat.STATE_BUFFERING
            if (enabled && pauseAllowed) {
                transportControls.pause()
                _playItemEvent.postValue(Event(false))
            } else {
                if ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L)
                    || (
                            (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
                                    playbackState.state == PlaybackStateCompat.STATE_PAUSED
                                    )
                            )
                ) {
                    transportControls.seekTo(startPos.toLong())
                    transportControls.play()
                    _playItemEvent.postValue(Event(true))
                } else {
                    Log.w("TAG",
                        "Playable item playback state toggled but neither play nor pause are enabled!" +
                                " (mediaId=${musicServiceConnection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)})"
                    )
                }
            }
        }
    }

    /**
     * Stops only while playing or buffering. It reads the state cached by playbackStateObserver,
     * not the connection's LiveData.
     */
    fun stop() {
        val transportControls = musicServiceConnection.transportControls
        val playbackState = this.playbackState
        playbackState.apply {
            val enabled = playbackState.state == PlaybackStateCompat.STATE_PLAYING
                    || playbackState.state == PlaybackStateCompat.STATE_BUFFERING
            if(enabled){
                transportControls.stop()
                _playItemEvent.postValue(Event(false))
            }
        }
    }

    fun skipToPrevious() {
        val transportControls = musicServiceConnection.transportControls
        transportControls.skipToPrevious()
    }

    fun skipToNext() {
        val transportControls = musicServiceConnection.transportControls
        transportControls.skipToNext()
    }

    /**
     * Seeking also sends play, so seeking a paused track resumes it.
     */
    fun seekTo(position: Long) {
        val transportControls = musicServiceConnection.transportControls
        transportControls.seekTo(position)
        transportControls.play()
    }


    /**
     * Set by setDefaultMode and toggleMode; setMode changes the service modes without touching it.
     */
    private val _currentMode = MutableLiveData<PlayMode>()

    val currentMode: LiveData<PlayMode>
        get() = _currentMode

    /**
     * Applies a mode to the service and logs an analytics event for the current work. REPEAT means
     * repeat-all without shuffle, REPEAT_ONE repeats the item, and SHUFFLE means repeat-all with
     * shuffle.
     */
    fun setMode(nextMode: PlayMode) {
        val transportControls = musicServiceConnection.transportControls
        when (nextMode) {
            PlayMode.REPEAT -> {
                FireBaseUtils.get().log(
                    FireBaseEvent.REPEAT,
                    nowPlayingPepperWork
                )
                transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
                transportControls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE)
            }
            PlayMode.REPEAT_ONE -> {
                FireBaseUtils.get().log(
                    FireBaseEvent.REPEAT_ONE,
                    nowPlayingPepperWork
                )
                transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE)
                transportControls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE)

            }
            PlayMode.SHUFFLE -> {
                FireBaseUtils.get().log(
                    FireBaseEvent.SHUFFLE,
                    nowPlayingPepperWork
                )
                transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
                transportControls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL)

            }
        }
    }

    /**
     * Resets to REPEAT without an analytics event. toggleMode does nothing until a mode value has
     * been delivered, for example from this call.
     */
    fun setDefaultMode() {
        val transportControls = musicServiceConnection.transportControls

        _currentMode.postValue(PlayMode.REPEAT)

        transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
        transportControls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE)
    }

    fun toggleMode() {
        val transportControls = musicServiceConnection.transportControls
        _currentMode.value?.let {
            // Moves to the mode whose int is one higher, wrapping after three; for example, mode 2
            // becomes fromInt(0).
            val newMode = PlayMode.fromInt((it.mode + 1) % 3)
            // postValue is asynchronous, so two calls made before delivery both start from the
            // same old mode.
            _currentMode.postValue(newMode)
            when (newMode) {
                PlayMode.REPEAT -> {
                    FireBaseUtils.get().log(
                        FireBaseEvent.REPEAT,
                        nowPlayingPepperWork
                    )
                    transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
                    transportControls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE)
                }
                PlayMode.REPEAT_ONE -> {
                    FireBaseUtils.get().log(
                        FireBaseEvent.REPEAT_ONE,
                        nowPlayingPepperWork
                    )
                    transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE)
                    transportControls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE)

                }
                PlayMode.SHUFFLE -> {
                    FireBaseUtils.get().log(
                        FireBaseEvent.SHUFFLE,
                        nowPlayingPepperWork
                    )
                    transportControls.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL)
                    transportControls.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL)

                }
                else -> {}
            }
        }

    }

    /**
     * Emits loading first. With no stored token it emits an error and makes no request. Otherwise
     * it emits the avatar from the profile response, or "Network error" for any exception.
     */
    fun getAccountAvatar(context: Context, accountId: Long): LiveData<Resource<String>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(data = null))
            val accountToken = AccountUtils.getCurrentAccountToken(context)
            if(accountToken==null){
                emit(Resource.error(data = null, msg = "Error getting account token"))
                return@liveData
            }
            try {
                val response = accountApi.findPepperProfileByAccountId(accountToken, accountId)
                emit(Resource.success(data = response.pepperProfile.account.avatar))
            } catch (exception: Exception) {
                emit(Resource.error(msg = "Network error"))
            }
        }

    fun getCurrentWorkAvatar(context: Context): LiveData<Resource<String>> =
        liveData(Dispatchers.IO) {
            // When no metadata has been published, the block ends without emitting, so observers
            // get no value at all, not even loading.
            val value = nowPlayingMetadata.value ?: return@liveData
            // Matches the published id against workId numerically, in the current list only.
            val nowPlayingPepperWork =
                nowPlayingList.firstOrNull { it.workId == value.id?.toLong() }
            val accountToken = AccountUtils.getCurrentAccountToken(context)
            if (accountToken == null) {
                emit(Resource.error(data = null, msg = "Error getting account token"))
                return@liveData
            }
            if (nowPlayingPepperWork == null) {
                emit(Resource.error(data = null, msg = "Error getting current work"))
                return@liveData
            }
            try {
                val response = accountApi.findPepperProfileByAccountId(
                    authorization = accountToken,
                    accountId = nowPlayingPepperWork.accountId
                )
                emit(Resource.success(data = response.pepperProfile.account.avatar))
            } catch (exception: Exception) {
                emit(Resource.error(msg = "Network error"))
            }
        }

    /**
     * Creator account id of the playing work. Returns null when no metadata is published or the id
     * is not in the current list.
     */
    fun getCurrentCreatorId(): Long? {
        val value = nowPlayingMetadata.value ?: return null
        val nowPlayingPepperWork = nowPlayingList.firstOrNull { it.workId == value.id?.toLong() }
        return nowPlayingPepperWork?.accountId
    }

    val playlist
        get() = nowPlayingList


    /**
     * Internal function that recursively calls itself every [positionUpdateIntervalMillis] ms
     * to check the current playback position and updates the corresponding LiveData object when it
     * has changed.
     */
    private fun checkPlaybackPosition(): Boolean {
        // Schedules one tick on the main looper. init starts the loop, and each tick schedules the
        // next while updatePosition is true.
        return handler.postDelayed({
            // Example: a reported position of 30000 ms, last updated 2000 ms ago at speed 1.0,
            // gives 32000 ms.
            val currPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                // Extrapolate from the last reported position while playing
                val timeDelta = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                (playbackState.position + (timeDelta * playbackState.playbackSpeed)).toLong()
            } else {
                playbackState.position
            }
            // Posting only on change avoids waking observers every second while paused.
            if (mediaPosition.value != currPosition)
                mediaPosition.postValue(currPosition)
            if (updatePosition)
                checkPlaybackPosition()
        }, positionUpdateIntervalMillis)
    }

    /**
     * Property initialisers and init run in declaration order, so these two must stay above init;
     * checkPlaybackPosition needs the handler set there.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last state delivered to playbackStateObserver; the polling loop and stop() read it.
     */
    private var playbackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE


    /**
     * Every state change republishes the UI state, but only when the service metadata has a media
     * id.
     */
    private val playbackStateObserver = Observer<PlaybackStateCompat> {
        playbackState = it ?: EMPTY_PLAYBACK_STATE
        val metadata = musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING

        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {
            updateState(playbackState, metadata)
        }
    }

    /**
     * On a track change, logs three analytics events. PLAY_TIME with the last position goes to the
     * previous track, looked up in lastPlayingList. AUTO_PLAY goes to the new track when the
     * previous one ended near its duration. PLAY is logged for the new track.
     */
    private val mediaMetadataObserver = Observer<MediaMetadataCompat> {
        val playbackState = musicServiceConnection.playbackState.value ?: EMPTY_PLAYBACK_STATE
        val metadata = it ?: NOTHING_PLAYING

        val currentId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

        val data = nowPlayingMetadata.value
        // Counts as a change only for a non-null, non-empty id that differs from the published id
        // (an absent one compares as "0") and from the id logged last.
        if (currentId != null && currentId != "" && currentId != (data?.id ?: "0") && currentId != lastLoggedMediaId) {
            lastLoggedMediaId = currentId
            if (data?.id != null && data.id != "") {
                mediaPosition.value?.let { position ->
                    val lWork = lastPlayingList.find { item -> item.workId.toString() == data.id }
                    lWork?.let {
                        FireBaseUtils.get().log(FireBaseEvent.PLAY_TIME,lWork,position)
                    }
                    //播放到结尾,当作自动播放处理,误差600ms
                    if(Math.abs(position-data.duration)<=600){
                        // Example: with a duration of 180000 and a last position of 179500, the
                        // difference is 500, so the new track counts as auto-played.
                        val work =
                            nowPlayingList.find { item -> item.workId.toString() == currentId }
                        work?.let{ work ->
                            FireBaseUtils.get().log(FireBaseEvent.AUTO_PLAY,work)
                        }
                    }
                }
            }
            val work =
                nowPlayingList.find { item -> item.workId.toString() == currentId }
            work?.let {
                FireBaseUtils.get().log(FireBaseEvent.PLAY,work)
            }
        }

        // Only update when a media id actually exists.
        if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {
            updateState(playbackState, metadata)
        }

    }

    /**
     * observeForever needs no lifecycle owner and delivers any current value right away, so
     * updateState can run during construction.
     */
    init {
        musicServiceConnection.playbackState.observeForever(playbackStateObserver)
        musicServiceConnection.nowPlaying.observeForever(mediaMetadataObserver)
        checkPlaybackPosition()
        LogUtils.println( "positionUpdateIntervalMillis $positionUpdateIntervalMillis")
    }


    /**
     * Since we use [LiveData.observeForever] above (in [mediaMetadataObserver]), we want
     * to call [LiveData.removeObserver] here to prevent leaking resources when the [ViewModel]
     * is no longer in use.
     */
    override fun onCleared() {
        super.onCleared()

        // Remove the permanent observers from the MusicServiceConnection.
        updatePosition = false
        musicServiceConnection.playbackState.removeObserver(playbackStateObserver)
        musicServiceConnection.nowPlaying.removeObserver(mediaMetadataObserver)
    }


    /**
     * Helper function for mapping a [PlaybackStateCompat] to this UI's
     * [NowPlayingMetadata].
     */
    private fun updateState(
        playbackState: PlaybackStateCompat,
        mediaMetadata: MediaMetadataCompat
    ) {

        // Only update media item once we have duration available
        if (mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != 0L) {
            // Both callers check that the id is non-null, so the throw guards a case they already
            // exclude.
            val mediaId = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                ?: throw NullPointerException()
            val title = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            val subtitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)?.trim()
            val duration = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)

            val metadata = NowPlayingMetadata(
                id = mediaId,
                title = title,
                subtitle = subtitle,
                duration = duration
            )
            // The play report runs only for logged-in users, on IO, inside reportMutex. Any
            // failure, including no token or no matching work in the list, is printed and dropped.
            if (AccountUtils.isLoggedIn(getApplication<Application>())) {
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        val token = AccountUtils.getCurrentAccountToken(getApplication<Application>()) ?: throw ErrorGettingTokenException()
                        val accountId = AccountUtils.getCurrentAccountId(getApplication<Application>())

                        val pepperWork = nowPlayingPepperWork ?: throw Exception()

                        reportMutex.withLock {
                            // Buffering is never reported. A state other than playing or paused is
                            // reported when it differs from the last reported state. Playing or
                            // paused is reported once per new work. Example: A plays, so report; A
                            // pauses, so no report; A stops, so report; B plays, so report.
                            if(playbackState.state!=PlaybackStateCompat.STATE_BUFFERING){
                                if(playbackState.state!=PlaybackStateCompat.STATE_PLAYING
                                            &&playbackState.state!=PlaybackStateCompat.STATE_PAUSED
                                    &&playbackState.state!= lastPlayState){
                                    LogUtils.d("后端打点：${pepperWork.workId} ${playbackState.state}")
                                    lastPepperWork=pepperWork
                                    lastPlayState = playbackState.state
                                    workApi.playPepperWork(
                                        token,
                                        accountId,
                                        pepperWork.workId,
                                        1
                                    )

                                }else if(pepperWork!=lastPepperWork){
                                    LogUtils.d( "后端打点：${pepperWork.workId} ${playbackState.state}")
                                    lastPepperWork=pepperWork
                                    lastPlayState = playbackState.state
                                    workApi.playPepperWork(
                                        token,
                                        accountId,
                                        pepperWork.workId,
                                        1
                                    )
                                }
                            }
                        }

                    }catch (e:Exception){
                        e.printStackTrace()
                    }

                }
            }

            // Posted whatever the login status, without waiting for the report coroutine.
            nowPlayingMetadata.postValue(metadata)
        }

        // Post whether playback is active (playing or buffering).
        if (playbackState.state == PlaybackStateCompat.STATE_PLAYING
            || playbackState.state == PlaybackStateCompat.STATE_BUFFERING)
            _playItemEvent.postValue(Event(true))
        else
            _playItemEvent.postValue(Event(false))
    }

    /**
     * Forgets the lists and per-track caches and publishes null metadata. It sends no command to
     * the service.
     */
    fun clearPlayingList() {
        nowPlayingList = listOf()
        lastPlayingList = listOf()
        _nowPlayingPepperWork = null
        lastPepperWork = null
        lastLoggedMediaId = null
        nowPlayingMetadata.postValue(null)
    }

    /**
     * Supplies the connection and interval that the constructor needs. It returns a
     * PlayCtrlViewModel whatever class is requested, hence the unchecked cast.
     */
    class Factory(
        private val application: Application,
        private val musicServiceConnection: MusicServiceConnection,
        private val positionUpdateIntervalMillis: Long = POSITION_UPDATE_INTERVAL_MILLIS
    ) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PlayCtrlViewModel(
                application, musicServiceConnection,
                positionUpdateIntervalMillis
            ) as T
    }

}
