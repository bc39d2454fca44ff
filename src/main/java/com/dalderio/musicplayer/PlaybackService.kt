/*
 * Plays tracks from TrackLibrary by index in a foreground service, pushing progress, title,
 * position and play state into the shared PlayerStateRepository and rebuilding the notification
 * through NotificationHelper after each change. Commands arrive three ways: intent actions through
 * onStartCommand, direct calls from in-process clients that bind and use LocalBinder, and media
 * buttons through the MediaSessionCompat callback. The repeat mode from Preferences (0 none, 1
 * all, 2 current) decides what completion and skipping do, and random mode is consulted only in
 * repeat-all. onCreate must build the notification helper, player and session before anything
 * touches those lateinit fields.
 */
package com.dalderio.musicplayer

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.provider.MediaStore
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import com.dalderio.musicplayer.base.MyApplication
import com.dalderio.musicplayer.library.TrackLibrary
import com.dalderio.musicplayer.playback.NotificationHelper
import com.dalderio.musicplayer.playback.PathResolver
import com.dalderio.musicplayer.playback.Preferences
import com.dalderio.musicplayer.receiver.NoisyReceiver
import com.dalderio.musicplayer.viewmodel.PlayerStateRepository
import kotlin.system.exitProcess

class PlaybackService : Service(), MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private val binder = LocalBinder()

    // Various status variables
    private var isPlaying = false
    /**
     * Passed to buildNotification, and kept up to date by onClientBound and onClientUnbound.
     */
    private var isBound = false

    // The MediaPlayer and other variables
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Index into TrackLibrary.tracks, restored from Preferences in initPlayer and saved again
     * after each successful start in playTrack; a value of -1 makes playTrack do nothing.
     */
    private var currentIndex = 0
    private lateinit var notification: Notification
    private var playerState: PlayerStateRepository = PlayerStateRepository.getInstance()

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so
     * progressUpdater runs on that thread.
     */
    private var handler: Handler = Handler()
    private lateinit var notificationHelper: NotificationHelper
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var playbackState: PlaybackStateCompat
    private lateinit var transportController: MediaControllerCompat.TransportControls

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val headsetFilter:IntentFilter = NoisyReceiver().createNoisyIntentFilter()
    private var headsetReceiver:NoisyReceiver = NoisyReceiver()
    /**
     * While posted, this reposts itself every 100 ms and passes the current position to
     * setProgress. It runs until removeCallbacks is called in pause, completion or destroy.
     */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            playerState.setProgress(mediaPlayer.currentPosition)
            handler.postDelayed(this, 100)
        }
    }

    private fun updateNotification() {
        // startForeground is called with the same NOTIFY_ID every time, so each call replaces the
        // shown notification instead of adding one.
        notification = notificationHelper.buildNotification(currentIndex, isPlaying,
            isBound)
        startForeground(NOTIFY_ID, notification)
    }

    private fun initPlayer() {
        mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioSessionId(MyApplication.getAudioSessionId())
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnErrorListener(this)

        // Only the index is restored; nothing is loaded until a play request arrives.
        currentIndex = Preferences.getLastPlayIndex()
    }

    private fun initMediaSession() {
        // Names this service as the media button receiver, so button intents reach the session and
        // then onMediaButtonEvent.
        val mediaButtonReceiver = ComponentName(packageName, PlaybackService::class.java.name)
        mediaSession = MediaSessionCompat(applicationContext, "PlaybackService", mediaButtonReceiver, null)
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
            or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession.setCallback(mediaCallback)
        mediaSession.isActive = true

        val stateBuilder: PlaybackStateCompat.Builder = PlaybackStateCompat.Builder()
        stateBuilder.setActions(PlaybackStateCompat.ACTION_STOP
            or PlaybackStateCompat.ACTION_PAUSE
            or PlaybackStateCompat.ACTION_PLAY
            or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            or PlaybackStateCompat.ACTION_SEEK_TO)

        // The session state is set once here as paused at position 0 with speed 1.0.
        stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
        playbackState = stateBuilder.build()

        mediaSession.setPlaybackState(playbackState)
        // Used only by the KEYCODE_MEDIA_STOP branch below.
        transportController = mediaSession.controller.transportControls

    }

    private fun playRandom() {
        // Math.random() is in [0, 1), so the truncated product ranges from 0 to size - 1; for 10
        // tracks and 0.57 it gives 5.
        currentIndex = (Math.random() * TrackLibrary.tracks.size).toInt()
        playAt(currentIndex)
    }

    private fun restartTrack() {
        // Seeks before starting so the track replays from its beginning. start is called only if
        // the player has stopped, for example after completion, and then marks the track started.
        mediaPlayer.seekTo(0)
        if (!mediaPlayer.isPlaying) {
            mediaPlayer.start()
            playerState.setStarted(true)
        }
    }

    /** methods for clients  */
    fun onClientBound() {
        isBound = true
        updateNotification()
        Log.e(TAG, "Service Bound.")
    }

    fun onClientUnbound() {
        isBound = false
        updateNotification()
        Log.e(TAG, "Service Unbind.")
    }

    /**
     * Binding marks a client as present and returns the binder whose getService gives the client
     * this instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        onClientBound()
        return binder
    }

    /**
     * Method defined in interface {android.media.MediaPlayer.OnCompletionListener}
     */
    override fun onCompletion(player: MediaPlayer?) {
        playerState.setStarted(false)

        // onError resets the player and returns false, which makes MediaPlayer call onCompletion;
        // after the reset the position is 0, so this check keeps an error from triggering repeat
        // handling.
        if (player!!.currentPosition > 0) {
            // Repeat mode: 0 = none, 1 = all, 2 = current track
            when (Preferences.getRepeatMode()) {
                // With no repeat the track stays finished and only the progress updates stop.
                0 -> handler.removeCallbacks(progressUpdater)
                1 -> if (Preferences.isRandomMode()) {
                    playRandom()
                } else {
                    player.reset()

                    // 若為最後一首，則從頭開始播放
                    // 否則播放下一首
                    if (currentIndex < 0 || currentIndex >= TrackLibrary.tracks.size - 1) {
                        playAt(0)
                    } else {
                        playNext()
                    }
                }
                2 -> restartTrack()
                else -> {}
            }
        }

        Log.e(TAG, "onComplete()")
    }

    /**
     * initPlayer must run before updateNotification, which reads currentIndex, and
     * initMediaSession before any media button can use transportController.
     */
    override fun onCreate() {
        super.onCreate()
        notificationHelper = NotificationHelper(this)
        initPlayer()
        initMediaSession()
        updateNotification()
        registerReceiver(headsetReceiver, headsetFilter)
    }

    /**
     * Method defined in interface {@link android.media.MediaPlayer.OnErrorListener}
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Returning false lets MediaPlayer go on to call onCompletion.
        mp?.reset()

        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mediaPlayer.isPlaying) mediaPlayer.stop()
        // Releasing frees the native player; the instance cannot be used after this.
        mediaPlayer.release()
        handler.removeCallbacks(progressUpdater)
        unregisterReceiver(headsetReceiver)

        Log.e(TAG, "I killed myself...")

        // End the whole process together with the service
        System.gc()
        // Ends the whole app process, not just this service.
        exitProcess(0)
    }

    /**
     * Method defined in interface {@link android.media.MediaPlayer.OnPreparedListener}
     */
    override fun onPrepared(mp: MediaPlayer?) {
        mp?.start()
    }

    // Handle the control actions sent with startService()
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart can pass a null intent, in which case no branch runs.
        when (intent?.action) {
            // If playerState reports a started track, the existing player resumes; otherwise
            // currentIndex is loaded again from scratch.
            ACTION_PLAY -> if (playerState.started.value == true)
                play()
            else
                playAt(currentIndex)
            ACTION_PAUSE -> pause()
            // The toggle acts only when playerState reports a started track.
            ACTION_PLAYPAUSE -> if (playerState.started.value == true) {
                togglePlayPause()
            }
            ACTION_PLAY_NEXT -> skipNext()
            ACTION_PLAY_PREV -> skipPrevious()
            ACTION_CLOSE_NOTIFICATION -> {
                // Removes the notification, pauses if needed, then stops the service, which leads
                // to onDestroy and the end of the process.
                stopForeground(true)

                if (mediaPlayer.isPlaying) pause()
                stopService(Intent(this, PlaybackService::class.java))
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // With nothing playing the service stops itself; otherwise it stays in the foreground and
        // the notification is rebuilt with isBound false.
        if (!mediaPlayer.isPlaying) {
            stopForeground(true)
            stopSelf()
        } else onClientUnbound()
        // Returning false means a later bind goes through onBind again rather than onRebind.
        return false
    }

    fun pause() {
        isPlaying = false

        mediaPlayer.pause()
        // Stopping the updater keeps the last reported progress frozen while paused.
        handler.removeCallbacks(progressUpdater)
        playerState.setPlaying(isPlaying)
        updateNotification()
    }

    fun playNext() {
        // Only repeat-all moves to another track; modes 0 and 2 replay the current one from the
        // start.
        when (Preferences.getRepeatMode()) {
            0, // no repeat
            2 -> restartTrack() // repeat current track
            1 -> { // repeat all
                // Wraps forward: with 5 tracks, index 4 becomes 0 and index 1 becomes 2.
                currentIndex = if (currentIndex == TrackLibrary.tracks.size - 1) 0
                else currentIndex + 1
                playTrack(currentIndex)
            }
        }
    }

    fun togglePlayPause() {
        if (isPlaying) {
            pause()
        } else {
            play()
        }
    }

    fun playPrevious() {
        when (Preferences.getRepeatMode()) {
            0, // no repeat
            2 -> restartTrack() // repeat current track
            1 -> { // repeat all
                // Wraps backward: with 5 tracks, index 0 becomes 4.
                currentIndex = if (currentIndex == 0) TrackLibrary.tracks.size - 1
                else currentIndex - 1
                playTrack(currentIndex)
            }
        }
    }

    /**
     * Same as playPrevious except that random mode, in repeat-all, picks a random track instead of
     * the previous one.
     */
    fun skipPrevious() {
        when(Preferences.getRepeatMode()) {
            0 -> restartTrack()
            1 -> if (Preferences.isRandomMode())
                playRandom()
            else
                playPrevious()
            2 -> restartTrack()
        }
    }

    /**
     * Resumes the loaded track without reloading it and restarts the progress updater.
     */
    fun play() {
        isPlaying = true

        mediaPlayer.start()
        playerState.setPlaying(isPlaying)
        updateNotification()
        handler.post(progressUpdater)
    }

    fun playAt(index: Int) {
        currentIndex = index
        playTrack(index)
    }

    /**
     * Same as playNext except that random mode, in repeat-all, picks a random track instead of the
     * next one.
     */
    fun skipNext() {
        when(Preferences.getRepeatMode()) {
            0 -> restartTrack()
            1 -> if (Preferences.isRandomMode())
                                            playRandom()
                                      else
                                            playNext()
            2 -> restartTrack()
        }
    }

    private fun playTrack(index: Int) {
        if (index == -1) return

        // A player that has already held a data source must be reset before setDataSource can be
        // called again.
        mediaPlayer.reset()

        // Builds the MediaStore content URI from the track's id.
        val trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            TrackLibrary.tracks[index].getId())

        // A null result is stored as an empty title.
        val title = PathResolver.resolvePath(this, trackUri)
        playerState.setTitle(title ?: "")

        try {
            mediaPlayer.setDataSource(applicationContext, trackUri)
            // prepare is synchronous and blocks the calling thread until the track is ready.
            mediaPlayer.prepare()
            mediaPlayer.start()
            // State, progress updates, notification and the saved index change only after start
            // succeeds; if any step throws, the exception is logged and none of them are updated.
            isPlaying = true

            playerState.setStarted(true)
            handler.post(progressUpdater)
            playerState.setPosition(index)
            playerState.setPlaying(isPlaying)

            updateNotification()
            Preferences.setLastPlayIndex(index)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting data source\n", e)
        }
    }

    fun seekTo(pos: Int) {
        mediaPlayer.seekTo(pos)
    }

    /* Inner class - Local Binder */
    inner class LocalBinder : Binder() {
        /**
         * Returns the running service so a bound client can call its public methods directly.
         */
        fun getService(): PlaybackService {
            return this@PlaybackService
        }
    }

    private val mediaCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        /**
         * 當 headphone 從 receiver 中拔出時，調用 MediaPlayer.pause() 暫停歌曲
         * Media button key presses are mapped to the playback controls.
         *
         * @param mediaButtonEvent intent to receive
         * @return the result of the default handling
         */
        override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
            // The double bang means a null intent here throws.
            val action = mediaButtonEvent!!.action
            // A becoming-noisy event runs the same steps as pause().
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == action) {
                Log.d(TAG, "Headset disconnected")
                isPlaying = false
                mediaPlayer.pause()
                handler.removeCallbacks(progressUpdater)
                playerState.setPlaying(isPlaying)
                updateNotification()
            } else if (Intent.ACTION_MEDIA_BUTTON == action) {
                // Without a key event the intent falls through to the default session handling.
                val event =
                    mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        ?: return super.onMediaButtonEvent(mediaButtonEvent)

                val keycode = event.keyCode
                val keyAction = event.action

                // Only the first key-down of a press acts, so held keys and key releases are
                // ignored.
                if (event.repeatCount == 0 && keyAction == KeyEvent.ACTION_DOWN) {
                    when (keycode) {
                        // The headset hook button behaves like play/pause.
                        KeyEvent.KEYCODE_HEADSETHOOK -> {
                            togglePlayPause()
                        }
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            togglePlayPause()
                        }
                        KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            play()
                        }
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                            pause()
                        }
                        KeyEvent.KEYCODE_MEDIA_STOP -> {
                            // Goes through the session's transport controls back to this callback,
                            // which does not override onStop.
                            transportController.stop()
                        }
                        KeyEvent.KEYCODE_MEDIA_NEXT -> {
                            // Next and previous keys call playNext and playPrevious directly, so
                            // random mode is not consulted here.
                            playNext()
                        }
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                            playPrevious()
                        }
                    }

                    Log.e("Controller", "Key Event Called. $keycode")
                }
            }

            // The result of the default handling is returned after the service's own handling, in
            // every branch.
            return super.onMediaButtonEvent(mediaButtonEvent)
        }

        // Session transport commands do nothing here; playback is driven by onMediaButtonEvent,
        // onStartCommand and bound clients.
        override fun onPlay() {}

        override fun onPause() {}

        override fun onSkipToNext() {}

        override fun onSkipToPrevious() {}
    }

    companion object {
        /**
         * Intent action strings matched in onStartCommand.
         */
        const val ACTION_PLAY = "com.dalderio.musicplayer.ACTION_PLAY"
        const val ACTION_PAUSE = "com.dalderio.musicplayer.ACTION_PAUSE"
        const val ACTION_PLAYPAUSE = "com.dalderio.musicplayer.ACTION_PLAYPAUSE"
        const val ACTION_PLAY_NEXT = "com.dalderio.musicplayer.ACTION_PLAY_NEXT"
        const val ACTION_PLAY_PREV = "com.dalderio.musicplayer.ACTION_PLAY_PREV"
        const val ACTION_CLOSE_NOTIFICATION = "com.dalderio.musicplayer.ACTION_CLOSE_NOTIFICATION"

        private const val TAG = "PlaybackService"

        // notification id
        private const val NOTIFY_ID = 349
    }
}
