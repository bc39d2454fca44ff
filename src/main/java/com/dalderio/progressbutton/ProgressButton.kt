/*
 * Draws a square view with a full background ring, a progress arc over it and a two-part filled
 * icon in the centre. Attributes are read first and the paints are then built from them.
 * onSizeChanged fits the arc bounds and centre to the view, and onDraw uses them. setCurrentValues
 * turns a value into a sweep out of 360 degrees relative to maxValue. setIcon switches the icon
 * between two bars and a right-pointing shape.
 */
package com.dalderio.progressbutton

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

class ProgressButton : View {
    /**
     * Diameter of the arc in pixels, recomputed in onSizeChanged.
     */
    private var size = 50

    /**
     * 預設從哪個角度開始繪製圓弧
     */
    private val startAngle = 90f

    /**
     * 預設圓弧掃描的角度
     */
    private var sweepAngle = 360f

    /**
     * Set in onSizeChanged, which runs before the first draw.
     */
    private var arcBounds: RectF? = null
    private var bgArcPaint: Paint? = null
    private var progressPaint: Paint? = null
    private var iconPaint: Paint? = null

    private var drawFilter: PaintFlagsDrawFilter? = null

    /**
     * These literals are Long values above Int.MAX_VALUE; toInt keeps the same 32 bits as an ARGB
     * colour Int.
     */
    private var progressColor = 0xFFCCCCCD.toInt()
    private var backgroundLineColor = 0xFFEBEBEC.toInt()
    private var iconColor = 0xFFCCCCCD.toInt()

    /**
     * Arc angle for the current value, kept in step with currentValue by setCurrentValues.
     */
    private var progressSweep = 0f
    private var centerX = 0f
    private var centerY = 0f

    /**
     * A negative value, such as the default -1, draws no progress.
     */
    private var currentValue = -1f
    private var maxValue = 100f

    /**
     * These initializers run after the View constructor, so context is already set when dpToPx
     * reads the display density.
     */
    private var backgroundWidth = dpToPx(2f).toFloat()
    private var progressWidth = dpToPx(2f).toFloat()

    private var showIcon = false

    constructor(context: Context): super(context,null) {
        initPaints()
    }
    /**
     * Only the constructors that take attributes read them. initPaints runs after readAttributes
     * so that the paints pick up the attribute colours and widths.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        readAttributes(context, attrs)
        initPaints()
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
        initPaints()
    }

    /**
     * 讀取初始屬性
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(
            attrs, R.styleable.ProgressButton
        )

        /* 背景環的底色 */
        backgroundLineColor = array.getColor(
            R.styleable.ProgressButton_backgroundLineColor,
            backgroundLineColor
        )

        /* 進度環色 */
        progressColor = array.getColor(
            R.styleable.ProgressButton_progressColor,
            progressColor
        )

        /* Icon 色 */
        iconColor = array.getColor(
            R.styleable.ProgressButton_iconColor,
            iconColor
        )

        /* 進度寬度 */
        progressWidth = array.getDimension(
            R.styleable.ProgressButton_progressWidth,
            progressWidth
        )

        /* 背景環寬度 */
        backgroundWidth = array.getDimension(
            R.styleable.ProgressButton_backgroundWidth,
            backgroundWidth
        )

        /* 當前進度 */
        currentValue = array.getFloat(
            R.styleable.ProgressButton_currentValue,
            currentValue
        )

        /* 最大值 */
        maxValue = array.getFloat(
            R.styleable.ProgressButton_maxValue,
            maxValue
        )
        // 防呆
        setCurrentValues(currentValue)
        // The current value above was clamped against the maxValue already read from the
        // attributes.
        setMaxValues(maxValue)
        // 讀取完一定要回收 array
        array.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored, so the view is always as tall as it is wide.
        setMeasuredDimension(width, width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val min = min(w, h).toFloat()
        // The ring is inset by half the progress stroke on every side so the stroke stays inside
        // the view. Example: a 100 px view with a 4 px stroke gives size 96, bounds from 2 to 98
        // and a centre at 50.
        size = (min - (progressWidth / 2 * 2)).toInt()

        arcBounds = RectF()
        arcBounds!!.apply {
            top = progressWidth / 2
            left = progressWidth / 2
            right = progressWidth / 2 + size
            bottom = progressWidth / 2 + size
        }
        centerX = (progressWidth / 2 * 2 + size) / 2
        centerY = (progressWidth / 2 * 2 + size) / 2
    }

    override fun onDraw(canvas: Canvas) {
        canvas.let {
            it.drawFilter = drawFilter
            // 繪製進度背景
            it.drawArc(arcBounds!!, startAngle, sweepAngle, false, bgArcPaint!!)
            // 繪製當前進度
            it.drawArc(arcBounds!!, startAngle, progressSweep, false, progressPaint!!)

            // Icon offsets are fractions of the view width, measured from the centre computed in
            // onSizeChanged.
            val pathLeft = Path()
            if (showIcon) {
                // With showIcon set, each path is a filled rectangle spanning from width/6 to
                // width/25 to the left or right of the centre, giving two vertical bars.
                pathLeft.moveTo(centerX - width / 6f, centerY - width / 6f)
                pathLeft.lineTo(centerX - width / 6f, centerY + width / 6f)
                pathLeft.lineTo(centerX - width / 25f, centerY + width / 6f)
                pathLeft.lineTo(centerX - width / 25f, centerY - width / 6f)
            } else {
                // Otherwise the left path is a quadrilateral and the right path a triangle; they
                // share the vertical edge at centerX and together point right.
                pathLeft.moveTo(centerX - width / 10.3923f, centerY - width / 6f)
                pathLeft.lineTo(centerX - width / 10.3923f, centerY + width / 6f)
                pathLeft.lineTo(centerX, centerY + width / 9.5f)
                pathLeft.lineTo(centerX, centerY - width / 9.5f)
                pathLeft.lineTo(centerX - width / 10.3923f, centerY - width / 6f)
            }

            val pathRight = Path()
            if (showIcon) {
                pathRight.moveTo(centerX + width / 25f, centerY + width / 6f)
                pathRight.lineTo(centerX + width / 25f, centerY - width / 6f)
                pathRight.lineTo(centerX + width / 6f, centerY - width / 6f)
                pathRight.lineTo(centerX + width / 6f, centerY + width / 6f)
            } else {
                pathRight.moveTo(centerX, centerY - width / 9.5f)
                pathRight.lineTo(centerX, centerY + width / 9.5f)
                pathRight.lineTo(centerX + width / 6f, centerY)
                pathRight.lineTo(centerX + width / 6f, centerY)
                pathRight.lineTo(centerX, centerY - width / 9.5f)
            }

            it.drawPath(pathLeft, iconPaint!!)
            it.drawPath(pathRight, iconPaint!!)
            invalidate()
        }
    }

    /**
     * 點擊事件
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The icon turns dark grey while pressed and gets its colour back on release or cancel.
        // Returning the super result keeps the normal click handling.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                iconPaint?.color = Color.DKGRAY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                iconPaint?.color = iconColor
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 設定進度背景寬度
     */
    fun setBgArcWidth(bgWidth: Int) {
        backgroundWidth = bgWidth.toFloat()
        bgArcPaint?.strokeWidth = backgroundWidth
    }

    /**
     * 設定當前進度
     */
    fun setCurrentValues(current: Float) {
        var cur: Float = current
        if (cur > maxValue) {
            cur = maxValue
        }
        currentValue = cur
        // Example with maxValue 100: 25 gives a 90 degree sweep, 150 is clamped to 100 and gives
        // 360, and -1 gives 0. Only the top is clamped, so negative values are stored as given.
        progressSweep = if (currentValue < 0) {
            0f
        } else {
            currentValue / maxValue * 360f
        }
    }

    fun setIcon(show: Boolean) {
        // The icon change shows on a later draw, because this setter does not call invalidate.
        showIcon = show
    }

    /**
     * 設定最大進度
     */
    fun setMaxValues(value: Float) {
        // The sweep is not recomputed here, so setCurrentValues must be called afterwards for a
        // new maximum to change the arc.
        maxValue = value
    }

    /**
     * 進度條顏色更新
     */
    fun setProgressColor(color: Int) {
        // Like the width setters, this updates its paint; only this one also redraws.
        progressColor = color
        progressPaint?.color = color
        invalidate()
    }

    /**
     * 設定進度寬度
     */
    fun setProgressWidth(width: Int) {
        // The arc bounds keep the width from the last onSizeChanged, so a new width changes their
        // inset only after the next size change.
        progressWidth = width.toFloat()
        progressPaint?.strokeWidth = progressWidth
    }

    /**
     * 繪製畫筆初始化
     */
    private fun initPaints() {
        bgArcPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = backgroundWidth
            color = backgroundLineColor
        }
        progressPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.SQUARE
            strokeWidth = progressWidth
            color = progressColor
        }
        iconPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = iconColor
        }
        // The first argument clears no flags, and the second turns on anti-aliasing and bitmap
        // filtering for everything drawn on the canvas.
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    // dp 轉換 pix
    private fun dpToPx(dp: Float): Int {
        val resources: Resources = context.resources
        val scale: Float = resources.displayMetrics.density
        // Rounds half away from zero. Example: 2 dp at density 2.625 gives 5.25 + 0.5 = 5.75,
        // which is truncated to 5 px.
        val rounding = if (dp >= 0) 0.5f else -0.5f
        return (dp * scale + rounding).toInt()
    }
}
