/*
 * Immutable record of one library entry, built by TrackLibrary from MediaStore rows and read by
 * the playback notification.
 */
package com.dalderio.musicplayer.library

import com.dalderio.musicplayer.playback.TimeFormatter

class Track(private val id: Long, private val title: String, private val artist: String,
            private val duration: Int) {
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
     * Duration is treated as milliseconds, so 185000 becomes "03:05".
     */
    fun getFormattedDuration(): String {
        return TimeFormatter().formatTime(this.duration)
    }

    fun getTitle(): String {
        return this.title
    }
}
