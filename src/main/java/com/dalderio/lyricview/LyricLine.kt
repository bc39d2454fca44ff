package com.dalderio.lyricview

/**
 * A line of lyric kept in memory and to be displayed on the screen while the
 * corresponding sound is played.
 */
internal class LyricLine {
    /**
     * Time for display.
     */
    var time: Long = 0

    /**
     * Text for display.
     */
    var text: String? = null
}
