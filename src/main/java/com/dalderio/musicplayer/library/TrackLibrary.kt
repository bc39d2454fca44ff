/*
 * Loads the device's music entries from MediaStore into one shared list, keeping only files within
 * a size window. loadTracks must run before other code indexes tracks, because NotificationHelper
 * reads entries by position from this list.
 */
package com.dalderio.musicplayer.library

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore

/**
 * 音樂庫類別
 */
object TrackLibrary {
    val tracks = ArrayList<Track>()

    @SuppressLint("Recycle")
    fun loadTracks(context: Context) {
        // Clearing first makes each call a full reload rather than an append, so repeated loads do
        // not duplicate entries.
        tracks.clear()

        // Rows are sorted by display name, so list indices follow that order.
        val cr = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null,
            MediaStore.Audio.Media.IS_MUSIC,
            null,
            MediaStore.Audio.Media.DISPLAY_NAME
        )

        // A null cursor or an empty result leaves the list empty.
        if ((cr != null) && (cr.moveToFirst())) {
            val idIndex = cr.getColumnIndex(MediaStore.Audio.Media._ID)
            val titleIndex = cr.getColumnIndex(MediaStore.Audio.Media.TITLE)
            val artistIndex = cr.getColumnIndex(MediaStore.Audio.Media.ARTIST)
            val durationIndex = cr.getColumnIndex(MediaStore.Audio.Media.DURATION)
            val fileSizeIndex = cr.getColumnIndex(MediaStore.Audio.Media.SIZE)

            do {
                val id = cr.getLong(idIndex)
                val title = cr.getString(titleIndex)
                val artist = cr.getString(artistIndex)
                val duration = cr.getInt(durationIndex)
                val fileSize = cr.getInt(fileSizeIndex)

                // 過濾掉小於 2 MB 的聲音片段 以及 大於 20 MB 的音樂檔案
                if ((2 * 1024 * 1024) <= fileSize && (20 * 1024 * 1024) >= fileSize) {
                    tracks.add(Track(id, title, artist, duration))
                }
            } while (cr.moveToNext())
        }
        cr?.close()
    }
}
