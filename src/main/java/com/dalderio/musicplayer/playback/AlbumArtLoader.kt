/*
 * Produces a cover bitmap for a MediaStore audio id by reading the picture embedded in the file,
 * falling back to a generated grey square. Callers get a Bitmap on every path that returns.
 */
package com.dalderio.musicplayer.playback

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

/**
 * 專輯封面載入類別
 */
class AlbumArtLoader {
    /**
     * Uses the embedded picture when the file has one that decodes, otherwise a plain placeholder.
     */
    fun loadAlbumArt(context: Context, id: Long): Bitmap {
        val retriever = MediaMetadataRetriever()
        // The Uri is the id appended to the external audio collection, so the id must come from
        // that collection, as Track.getId() does.
        retriever.setDataSource(context, buildTrackUri(id))

        val data = retriever.embeddedPicture
        // The retriever is released right after the picture bytes are taken, because the decode
        // below needs only the byte array.
        retriever.release()
        val cover: Bitmap

        if (data != null) {
            cover = BitmapFactory.decodeByteArray(data, 0, data.size) ?: createPlaceholderBitmap()
        } else {
            cover = createPlaceholderBitmap()
        }

        return cover
    }

    private fun buildTrackUri(id: Long): Uri {
        val trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        Log.e("URI", trackUri.path.toString())
        return trackUri
    }

    private fun createPlaceholderBitmap(): Bitmap {
        // The placeholder is 128 by 128 ARGB, filled dark grey.
        val bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.DKGRAY)
        return bmp
    }
}
