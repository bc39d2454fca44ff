/*
 * Drives PlaybackService with no activity. setUp loads the library and creates and binds the
 * service. Each test plays tracks through the service and checks the player, the saved state, the
 * notification and the media session.
 */
package com.dalderio.musicplayer

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import com.dalderio.musicplayer.playback.Preferences
import com.dalderio.musicplayer.viewmodel.PlayerStateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Never lets the service reach onDestroy: by design that ends the whole process. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @get:Rule
    val device = TestDevice()
    private lateinit var service: PlaybackService

    @Before
    fun setUp() {
        service = device.startService()
    }

    /** Plays on to the end of the current track. */
    private fun complete() {
        val player = device.player()
        // Example: Beta is 62000 ms long, so from position 0 the looper runs 62050 ms, 50 past the
        // end, so that completion fires.
        device.idle((player.duration - player.currentPosition + 50).toLong())
    }

    /** The system's part: delivers a notification action's intent to the service. */
    private fun send(action: Notification.Action) {
        // The intent held in the action's PendingIntent, delivered as a start command.
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 1)
        device.idle()
    }

    /**
     * The notification last passed to startForeground.
     */
    private fun notification() = shadowOf(service).lastForegroundNotification

    @Test
    fun playAtTogglesAndCompletionFollowsTheRepeatMode() {
        service.playAt(1)
        device.idle()
        assertTrue(device.player().isPlaying)
        assertEquals(device.beta, device.playingPath())
        // Playing records the index in the player state and saves it as the last one played.
        assertEquals(1, PlayerStateRepository.getInstance().position.value)
        assertEquals(1, Preferences.getLastPlayIndex())

        service.togglePlayPause()
        assertFalse(device.player().isPlaying)
        service.togglePlayPause()
        assertTrue(device.player().isPlaying)

        // Repeat mode 0: at the end, playback stops and stays on Beta.
        complete()
        assertFalse(device.player().isPlaying)
        assertEquals(device.beta, device.playingPath())

        Preferences.setRepeatMode(1)
        service.playAt(0)
        // Repeat mode 1 moves on at completion: Alpha goes to Beta, then Beta wraps to Alpha.
        complete()
        assertEquals(device.beta, device.playingPath())
        complete()
        assertEquals(device.alpha, device.playingPath())

        Preferences.setRepeatMode(2)
        // Repeat mode 2 starts Alpha again from its beginning.
        complete()
        assertTrue(device.player().isPlaying)
        assertTrue(device.player().currentPosition < 1000)
        assertEquals(device.alpha, device.playingPath())
        assertEquals(true, PlayerStateRepository.getInstance().started.value)
    }

    @Test
    fun aNewServiceResumesAtTheSavedIndex() {
        service.playAt(1)
        // A second service, created after the first saved index 1, shows Beta without being told
        // to.
        val next = Robolectric.buildService(PlaybackService::class.java).create().get()
        assertEquals("Beta", shadowOf(next).lastForegroundNotification.extras
            .getCharSequence(Notification.EXTRA_TITLE).toString())

        // The new process has no player state yet.
        PlayerStateRepository.getInstance().setStarted(false)
        device.idle()
        next.onStartCommand(Intent(PlaybackService.ACTION_PLAY), 0, 1)
        assertTrue(device.player(next).isPlaying)
        // The new player holds Beta too, so both players report the same length.
        assertEquals(device.player().duration, device.player(next).duration)
    }

    @Test
    fun notificationShowsTheTrackAndItsActionsReachTheService() {
        service.playAt(0)
        device.idle()
        val playing = notification()
        assertEquals("Alpha", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ann", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // While a track plays, the middle action is Pause, and sending it pauses.
        assertEquals(listOf("Previous", "Pause", "Next"), playing.actions.map { it.title.toString() })

        send(playing.actions[1])
        assertFalse(device.player().isPlaying)

        service.togglePlayPause()
        // Once unbound, the notification's last action is Close, which pauses playback and stops
        // the service.
        service.onUnbind(Intent())
        val close = notification().actions.last()
        assertEquals("Close", close.title.toString())
        send(close)
        assertFalse(device.player().isPlaying)
        assertEquals(PlaybackService::class.java.name,
            shadowOf(device.app).nextStoppedService.component!!.className)
    }

    @Test
    fun unpluggedHeadphonesPausePlayback() {
        service.playAt(0)
        // The service answers the noisy broadcast by starting itself with ACTION_PAUSE, which the
        // test then delivers by hand.
        device.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        device.idle()

        val pause = shadowOf(device.app).nextStartedService
        assertEquals(PlaybackService.ACTION_PAUSE, pause.action)
        service.onStartCommand(pause, 0, 1)
        assertFalse(device.player().isPlaying)
    }

    @Test
    fun mediaButtonsReachTheActiveSession() {
        // The session is active from service creation, before anything plays.
        assertTrue((device.field("mediaSession") as MediaSessionCompat).isActive)
        service.playAt(0)

        // The system's part: an active session's callback gets the key as a media button intent.
        val callback = device.field("mediaCallback") as MediaSessionCompat.Callback
        fun press(action: Int, code: Int) {
            callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)))
            device.idle()
        }
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(device.player().isPlaying)
        // Only key-down presses act: a down pauses, an up changes nothing, and the next down
        // resumes.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(device.player().isPlaying)
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(device.player().isPlaying)

        Preferences.setRepeatMode(1)
        // With repeat mode 1, next moves from Alpha to Beta.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(device.beta, device.playingPath())
    }
}
