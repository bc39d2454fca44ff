/*
 * Formats milliseconds as zero-padded minutes and seconds, so 65999 ms gives "01:05"; minutes
 * never roll over into hours.
 */
package com.dalderio.musicplayer.playback

class TimeFormatter {
    fun formatTime(duration: Int): String {
        val totalSeconds = duration / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60

        return ((if (minutes < 10) "" + '0' + minutes else minutes.toString() + "")
                + ":" + if (seconds < 10) "0" + seconds else "" + seconds)
    }
}
