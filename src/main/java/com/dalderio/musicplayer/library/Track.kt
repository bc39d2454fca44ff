package com.dalderio.musicplayer.library

import com.dalderio.musicplayer.playback.TimeFormatter

/**
 * Holds fixed track values; nothing can change after construction.
 */
class Track(id: Long, title: String, artist: String, duration: Int) {
    private val id = id
    private val title = title
    private val artist = artist
    private val duration = duration

    fun getArtist(): String {
        return this.artist
    }

    fun getId(): Long {
        return this.id
    }

    fun getDuration(): Int {
        return this.duration
    }

    /**
     * Duration is taken as milliseconds; 65000 formats as "01:05".
     */
    fun getFormattedDuration(): String {
        return TimeFormatter().formatTime(this.duration)
    }

    fun getTitle(): String {
        return this.title
    }
}
