/*
 * Draws timed lyric lines in a column and lets the reader drag to a line and tap to pick it.
 * setLrcData replaces the lines and resets the view. updateProgress, fed the playback time, picks
 * the current line and, unless the indicator is up, scrolls it to the middle by setting offset.
 * onTouchEvent changes offset while dragging and turns a later tap into a listener call. onDraw
 * derives every line's position and the indicator's line from offset alone.
 */
package com.dalderio.lyricview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Shows lyric lines one under another with the current line highlighted in the middle. A vertical
 * drag scrolls the lines and shows an indicator across the middle with the time of the line under
 * it; a tap then reports that line to the [OnPlayIndicatorLineListener] and hides the indicator.
 */
class LrcView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnPlayIndicatorLineListener {
        fun onIndicatorClicked(time: Long, text: String?)
    }

    private var lines: List<LyricLine> = emptyList()
    /**
     * -1 means no line's time has come yet; no line is then drawn black.
     */
    private var currentIndex = -1

    /** Distance in px from line 0 to the line drawn in the middle. */
    private var offset = 0f
    /**
     * Stays true after a drag ends, so the next tap reports the line under the indicator; only a
     * tap or setLrcData clears it.
     */
    private var isIndicatorShown = false
    private var isDragging = false
    /**
     * downY decides whether the finger has passed the touch slop; lastY is where the previous move
     * ended, so each move scrolls by its own step.
     */
    private var downY = 0f
    private var lastY = 0f
    private var listener: OnPlayIndicatorLineListener? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f,
        resources.displayMetrics)
    /**
     * Each line takes twice the text size; 16 sp at density 1 gives 32 px.
     */
    private val lineHeight = textSize * 2
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.textSize = textSize
        it.textAlign = Paint.Align.CENTER
        it.color = Color.GRAY
    }
    private val currentPaint = Paint(linePaint).also { it.color = Color.BLACK }
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.textSize = textSize * 0.75f
        it.color = Color.BLUE
    }

    /**
     * Nulls in the list are dropped and a null list empties the view; position and indicator are
     * reset, so the next updateProgress recomputes the current line.
     */
    internal fun setLrcData(list: List<LyricLine?>?) {
        lines = list?.filterNotNull() ?: emptyList()
        currentIndex = -1
        offset = 0f
        isIndicatorShown = false
        invalidate()
    }

    /**
     * Makes the last line whose time has come by [time] (ms) the current one and, unless the
     * reader is browsing with the indicator, moves it to the middle.
     */
    fun updateProgress(time: Int) {
        currentIndex = lines.indexOfLast { it.time <= time }
        if (!isIndicatorShown) offset = currentIndex.coerceAtLeast(0) * lineHeight
        invalidate()
    }

    fun setOnPlayIndicatorLineListener(listener: OnPlayIndicatorLineListener) {
        this.listener = listener
    }

    /**
     * The index of the line nearest the middle: offset 50 with lineHeight 32 gives 1.5625, rounded
     * to 2. Offset stays within 0 to (size - 1) line heights, so the index is valid while lines
     * exist.
     */
    private fun indicatorIndex(): Int = (offset / lineHeight).roundToInt()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        lines.forEachIndexed { i, line ->
            val y = middle + i * lineHeight - offset
            // Lines more than one line height outside the view are skipped.
            if (y > -lineHeight && y < height + lineHeight) {
                canvas.drawText(line.text ?: "", width / 2f, y,
                    if (i == currentIndex) currentPaint else linePaint)
            }
        }
        if (isIndicatorShown && lines.isNotEmpty()) {
            canvas.drawLine(0f, middle, width.toFloat(), middle, indicatorPaint)
            // The baseline is raised by the paint's descent so the time sits just above the
            // indicator line.
            canvas.drawText(LyricParser.formatTime(lines[indicatorIndex()].time), 0f,
                middle - indicatorPaint.descent(), indicatorPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no lines the view does not take the touch, so nothing below indexes an empty list.
        if (lines.isEmpty()) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // A move counts only once it is farther than the touch slop from the down point;
                // after that, every move scrolls.
                if (isDragging || abs(event.y - downY) > touchSlop) {
                    isDragging = true
                    isIndicatorShown = true
                    // Moving the finger up brings later lines in; the offset is clamped between
                    // the first and the last line.
                    offset = (offset + lastY - event.y).coerceIn(0f, (lines.size - 1) * lineHeight)
                    lastY = event.y
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                // A release with no drag while the indicator shows counts as a tap. The indicator
                // is hidden first so that updateProgress re-centres the chosen line.
                if (!isDragging && isIndicatorShown) {
                    val line = lines[indicatorIndex()]
                    isIndicatorShown = false
                    updateProgress(line.time.toInt())
                    listener?.onIndicatorClicked(line.time, line.text)
                    performClick()
                }
                isDragging = false
            }
            MotionEvent.ACTION_CANCEL -> isDragging = false
        }
        // Every event is taken while lines exist, so the view keeps getting the moves and the up
        // of the gesture.
        return true
    }
}
