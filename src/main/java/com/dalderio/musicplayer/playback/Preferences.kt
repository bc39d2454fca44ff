/*
 * Persists the random mode, repeat mode, last played index and last page index in one private
 * SharedPreferences file, opened the first time this object is accessed. Each setter commits with
 * apply, so the write to disk is asynchronous but a getter called right after already sees the new
 * value.
 */
package com.dalderio.musicplayer.playback

import android.content.Context
import android.content.SharedPreferences
import com.dalderio.musicplayer.base.MyApplication

/**
 * 設定相關物件模組
 */
object Preferences {
    private val preferences: SharedPreferences

    init {
        // Initialization depends on MyApplication.getContext(), so this object must not be touched
        // before the application context is available.
        val context = MyApplication.getContext()
        preferences = context.getSharedPreferences("com.example.MusicPlayer.pref",
            Context.MODE_PRIVATE)
    }

    fun setRandomMode(mode: Boolean) {
        preferences.edit().putBoolean("com.example.MusicPlayer.prefRandomMode", mode).apply()
    }

    fun getLastPlayIndex(): Int {
        // The default -1 means nothing was saved, and a negative index is the case
        // NotificationHelper shows as no track.
        return preferences.getInt("com.example.MusicPlayer.lastPlayIndex", -1)
    }

    fun setRepeatMode(mode: Int) {
        preferences.edit().putInt("com.example.MusicPlayer.prefRepeatMode", mode).apply()
    }

    fun getRepeatMode(): Int {
        return preferences.getInt("com.example.MusicPlayer.prefRepeatMode", 0)
    }

    fun getLastPageIndex(): Int {
        return preferences.getInt("com.example.MusicPlayer.lastPageIndex", 0)
    }

    fun setLastPlayIndex(index: Int) {
        preferences.edit().putInt("com.example.MusicPlayer.lastPlayIndex", index).apply()
    }

    fun isRandomMode(): Boolean {
        return preferences.getBoolean("com.example.MusicPlayer.prefRandomMode", false)
    }

    fun setLastPageIndex(index: Int) {
        preferences.edit().putInt("com.example.MusicPlayer.lastPageIndex", index).apply()
    }
}
