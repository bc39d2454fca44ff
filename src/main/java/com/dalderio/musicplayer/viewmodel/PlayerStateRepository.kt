/*
 * Holds player state as five LiveData values in one process-wide instance, created eagerly in the
 * companion object. Writers call the setters, while readers observe the read-only LiveData views,
 * so only this class can change the values.
 */
package com.dalderio.musicplayer.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class PlayerStateRepository {
    private val positionData = MutableLiveData<Int>()
    private val playingData = MutableLiveData<Boolean>()
    private val startedData = MutableLiveData<Boolean>()
    private val progressData = MutableLiveData<Int>()
    private val titleData = MutableLiveData<String>()

    val position: LiveData<Int>
        get() = positionData
    val playing: LiveData<Boolean>
        get() = playingData
    val started: LiveData<Boolean>
        get() = startedData
    val progress: LiveData<Int>
        get() = progressData
    val title: LiveData<String>
        get() = titleData

    /**
     * postValue hands the value to the main thread, so these setters may be called from any
     * thread. If several posts arrive before it runs, only the last is delivered.
     */
    fun setPosition(value: Int) {
        positionData.postValue(value)
    }

    fun setPlaying(value: Boolean) {
        playingData.postValue(value)
    }

    fun setStarted(value: Boolean) {
        startedData.postValue(value)
    }

    fun setProgress(value: Int) {
        progressData.postValue(value)
    }

    fun setTitle(value: String) {
        titleData.postValue(value)
    }

    companion object {
        private val instance = PlayerStateRepository()

        fun getInstance(): PlayerStateRepository = instance
    }
}
