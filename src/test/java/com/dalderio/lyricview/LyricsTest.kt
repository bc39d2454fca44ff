/*
 * Checks LrcView inside the running app: lyrics load for a track with a matching .lrc file, follow
 * seeks, and a drag followed by a tap seeks the player. It also checks what LyricParser returns
 * for a file.
 */
package com.dalderio.lyricview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.dalderio.musicplayer.R
import com.dalderio.musicplayer.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    @get:Rule
    val device = TestDevice()

    /** The line drawn as the current one. */
    private fun currentLine(view: LrcView): String {
        // The view is drawn into a bitmap and the shadow canvas records each drawText. The one
        // text drawn with black paint is the current line; the others are gray and the indicator
        // is blue.
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val shadow = shadowOf(canvas)
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it) }
            .single { it.paint.color == Color.BLACK }.text
    }

    private fun touch(view: View, action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
    }

    @Test
    fun lyricsFollowThePlayerAndATapOnTheIndicatorSeeksThere() {
        // Alpha.mp3 gets Alpha.lrc beside it. In time order its lines are First at 1000, Chorus at
        // 5000, Second at 10000 and Chorus at 20000 ms.
        File(device.alpha.removeSuffix("mp3") + "lrc")
            .writeText("[ar:Ann]\n[00:01.00]First\n[00:05.00][00:20.00]Chorus\n[00:10.00]Second\n")
        val activity = device.launch()
        val lrc = activity.findViewById<LrcView>(R.id.lrcView)

        device.service.playAt(0)
        device.idle()
        assertEquals(View.VISIBLE, lrc.visibility)
        device.service.seekTo(10500)
        device.idle(200)
        assertEquals("Second", currentLine(lrc))

        // A 500 px upward drag passes the last line and clamps there. The up ends the drag, and
        // the following tap picks Chorus at 20000 ms.
        touch(lrc, MotionEvent.ACTION_DOWN, 500f)
        touch(lrc, MotionEvent.ACTION_MOVE, 0f)
        touch(lrc, MotionEvent.ACTION_UP, 0f)
        touch(lrc, MotionEvent.ACTION_DOWN, 0f)
        touch(lrc, MotionEvent.ACTION_UP, 0f)
        device.idle()
        assertEquals(20000, device.player().currentPosition)

        // Beta has no .lrc file, so the view is hidden.
        device.service.playAt(1)
        device.idle()
        assertEquals(View.GONE, lrc.visibility)
    }

    @Test
    fun parserGivesAnEntryPerTagSortedByTimeAndSkipsHeadersAndEmptyTags() {
        val file = device.newFile("song.lrc")
        // The header and the tag with no text are dropped, and the two-tag line appears at both of
        // its times.
        file.writeText("[ti:Song]\n[00:12.00][00:02.50]Twice\n[00:05.00]Once\n[00:07.00]\n\n")

        val lines = LyricParser.parse(file)!!

        assertEquals(listOf(2500L, 5000L, 12000L), lines.map { it!!.time })
        assertEquals(listOf("Twice", "Once", "Twice"), lines.map { it!!.text })
    }
}
