/*
 * Drives MainActivity through TestDevice. It covers startup with and without the read permission,
 * the song rows, the playback buttons, the seek bar, and the repeat and random buttons, checking
 * the service's player and the saved preferences.
 */
package com.dalderio.musicplayer

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dalderio.musicplayer.playback.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val device = TestDevice()

    /**
     * The row view at the given index; the row must already be laid out, or the !! throws.
     */
    private fun MainActivity.row(index: Int) =
        findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(index)!!.itemView

    /**
     * Clicks the view, then runs the main looper so the work the click posts is done before the
     * asserts.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        device.idle()
    }

    /**
     * The resource id that the button's current drawable was loaded from.
     */
    private fun drawableOf(button: ImageButton) = shadowOf(button.drawable).createdFromResId

    @Test
    fun startListsTheLongSongsBindsTheServiceAndOpensTheSavedPage() {
        Preferences.setLastPageIndex(1)
        val activity = device.launch()

        // Two rows, because Clip, at 1 MB, is left out of the library.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertSame(device.service, MainActivity.serviceHolder.getService())
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        // The page change listener saves the new page at once.
        assertEquals(0, Preferences.getLastPageIndex())
    }

    @Test
    fun withoutTheReadPermissionItAsksAndStartsOnceGranted() {
        shadowOf(device.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = device.launch()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Before the grant, start() has not run, so the pager holds no fragments and the list is
        // absent.
        assertNull(list)

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The result is delivered by hand, as the system would after the user allows it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        device.idle()

        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertSame(device.service, MainActivity.serviceHolder.getService())
    }

    @Test
    fun songRowsShowTheirTracksAndATapPlaysIt() {
        val activity = device.launch()
        val beta = activity.row(1)
        assertEquals("Beta", beta.findViewById<TextView>(R.id.textTitle).text)
        assertEquals("Ben", beta.findViewById<TextView>(R.id.textArtist).text)
        // Beta's 62000 ms show as 01:02, and Alpha's 185000 ms as 03:05.
        assertEquals("01:02", beta.findViewById<TextView>(R.id.textTime).text)
        assertEquals("03:05", activity.row(0).findViewById<TextView>(R.id.textTime).text)

        beta.performClick()
        device.idle(10)

        assertTrue(device.player().isPlaying)
        assertEquals(device.beta, device.playingPath())
        // The playing row's title turns white; the other rows stay #323232.
        assertEquals(Color.WHITE, activity.row(1).findViewById<TextView>(R.id.textTitle).currentTextColor)
        assertEquals(Color.parseColor("#323232"), activity.row(0).findViewById<TextView>(R.id.textTitle).currentTextColor)
    }

    @Test
    fun playlistControlsPlayTheSavedTrackPauseAndMoveAsTheRepeatModeSays() {
        Preferences.setLastPlayIndex(1)
        val activity = device.launch()
        val button = activity.findViewById<android.view.View>(R.id.btnPlayPause)
        // No measured-state flags, such as MEASURED_STATE_TOO_SMALL, are set on the button's
        // width.
        assertEquals(button.measuredWidth, button.measuredWidthAndState)

        // With index 1 saved, play starts Beta.
        activity.click(R.id.btnPlayPause)
        assertTrue(device.player().isPlaying)
        assertEquals(device.beta, device.playingPath())
        activity.click(R.id.btnPlayPause)
        assertFalse(device.player().isPlaying)

        // No repeat: next restarts the track.
        activity.click(R.id.btnPlayNext)
        assertEquals(device.beta, device.playingPath())
        assertEquals(0, device.player().currentPosition)

        // Repeat mode 1 goes on to the next track. From Beta, the last of two, it wraps to Alpha,
        // and previous returns to Beta.
        Preferences.setRepeatMode(1)
        activity.click(R.id.btnPlayNext)
        assertEquals(device.alpha, device.playingPath())
        activity.click(R.id.btnPlayPrevious)
        assertEquals(device.beta, device.playingPath())
    }

    @Test
    fun nowPlayingShowsTheLengthAndTheSeekBarSeeks() {
        val activity = device.launch()
        device.service.playAt(1)
        device.idle(10)
        assertEquals("01:02", activity.findViewById<TextView>(R.id.textFullTime).text)

        val seekBar = activity.findViewById<SeekBar>(R.id.seekPosition)
        // Progress is in milliseconds; setting it in code is followed by the stop-tracking
        // callback that a user's release would fire.
        seekBar.progress = 30000
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        device.idle()

        assertEquals(30000, device.player().currentPosition)
    }

    @Test
    fun repeatCyclesItsModesAndRandomFlips() {
        val activity = device.launch()
        val repeat = activity.findViewById<ImageButton>(R.id.btnRepeat)
        assertEquals(R.drawable.ic_repeat_disable, drawableOf(repeat))
        // Each click moves the mode from 0 to 1 to 2 and back to 0, each mode with its own icon.
        for ((mode, icon) in listOf(1 to R.drawable.ic_repeat_enable,
            2 to R.drawable.ic_repeat_once, 0 to R.drawable.ic_repeat_disable)) {
            activity.click(R.id.btnRepeat)
            assertEquals(mode, Preferences.getRepeatMode())
            assertEquals(icon, drawableOf(repeat))
        }

        activity.click(R.id.btnRandom)
        assertTrue(Preferences.isRandomMode())
        assertEquals(R.drawable.ic_random_enable, drawableOf(activity.findViewById(R.id.btnRandom)))
        activity.click(R.id.btnRandom)
        assertFalse(Preferences.isRandomMode())
    }
}
