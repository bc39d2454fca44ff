/*
 * Exposes the position, progress, playing and started values of the shared player state repository
 * for observation. It has no setters and leaves out title.
 */
package com.dalderio.musicplayer.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

class PlaybackViewModel : ViewModel() {
    private val repository: PlayerStateRepository = PlayerStateRepository.getInstance()
    val position: LiveData<Int> = repository.position
    val progress: LiveData<Int> = repository.progress
    val playing: LiveData<Boolean> = repository.playing
    val started: LiveData<Boolean> = repository.started
}
