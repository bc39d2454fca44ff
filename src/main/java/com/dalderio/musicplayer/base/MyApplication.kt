/*
 * Keeps a process-wide handle to the Application and an audio session id generated once in
 * onCreate, both read through companion getters.
 */
package com.dalderio.musicplayer.base

import android.app.Application
import android.content.Context
import android.media.AudioManager

class MyApplication : Application() {

    init {
        instance = this
    }

    companion object {
        private var instance: MyApplication? = null
        /**
         * Stays 0 until onCreate runs; getContext throws if called before the constructor has set
         * instance.
         */
        private var audioSessionId: Int = 0

        fun getContext(): Context {
            return instance!!.applicationContext
        }

        fun getAudioSessionId(): Int {
            return audioSessionId
        }

    }

    override fun onCreate() {
        super.onCreate()

        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioSessionId = am.generateAudioSessionId()
    }
}
