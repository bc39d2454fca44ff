/*
 * Turns a document, content or file Uri into a filesystem path string, or returns null when it
 * cannot. Document Uris are handled by authority: external-storage ids are rebuilt under the
 * primary storage directory. Download and media ids become content Uris that queryDataColumn
 * resolves by reading the DATA column of the first matching row. Other content Uris go straight to
 * that query, and file Uris return their own path.
 */
package com.dalderio.musicplayer.playback

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * 路徑解析物件模組
 */
object PathResolver {
    /**
     * 解析路徑
     *
     * @param context 上下文
     * @param uri URI
     * @return 路徑
     */
    @SuppressLint("NewApi")
    fun resolvePath(context: Context, uri: Uri): String? {
        // Document Uris are checked first. A document Uri matching none of the three authorities
        // falls through to the final null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {

            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id has the form type:rest, with trailing empty pieces dropped, so
                // "primary:Music/a.mp3" gives type "primary" and "Music/a.mp3".
                val split = docId.split(":").dropLastWhile({ it.isEmpty() }).toTypedArray()
                val type = split[0]

                if ("primary".equals(type, ignoreCase = true)) {
                    // Only the primary volume is mapped; any other volume type falls through to
                    // null.
                    return "${Environment.getExternalStorageDirectory()}/${split[1]}"
                }

            } else if (isDownloadsDocument(uri)) {

                // The downloads id is parsed as a number, so a non-numeric id throws
                // NumberFormatException.
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id)
                )

                return queryDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":").dropLastWhile({ it.isEmpty() }).toTypedArray()
                val type = split[0]

                val contentUri: Uri
                // Any type other than image or video, whether audio or unknown, queries the audio
                // collection.
                when (type) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                // The part after the colon is bound as the _id argument, so "audio:42" looks up
                // row 42.
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])

                return queryDataColumn(context, contentUri, selection, selectionArgs)
            }

        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // For this authority the last path segment is returned as the path, without any query.
            return if (isGooglePhotosUri(uri)) {
                uri.lastPathSegment
            } else queryDataColumn(context, uri, null, null)

        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    /**
     * 是否是外部儲存空間的 URI
     *
     * @param uri URI
     * @return 是 / 否
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * 是否為下載檔 URI
     *
     * @param uri URI
     * @return 是 / 否
     */
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * 是否為媒體 URI
     *
     * @param uri URI
     * @return 是 / 否
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Google 相簿
     *
     * @param uri URI
     * @return 是 / 否
     */
    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * 從內容提供者取得資料
     *
     * @param context        上下文
     * @param uri            檔案 URI
     * @param selection      選取
     * @param selectionArgs  條件
     * @return 結果路徑字串
     */
    fun queryDataColumn(context: Context, uri: Uri,
                        selection: String?, selectionArgs: Array<String>?): String? {
        // Only the DATA column is requested. The cursor is closed in finally whether a row was
        // found, none matched, or the query threw.
        var cursor: Cursor? = null
        val columnName = MediaStore.MediaColumns.DATA
        val projection = arrayOf(columnName)

        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if ((cursor != null) && (cursor.moveToFirst())) {
                // This throws if the provider has no DATA column, and only the first row is read.
                val index = cursor.getColumnIndexOrThrow(columnName)
                return cursor.getString(index)
            }
        } finally {
            cursor?.close()
        }

        return null
    }

}
