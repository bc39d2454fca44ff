/*
 * Exposes all five values of the shared player state repository read-only. Because every view
 * model reads the same instance, they all see the same values.
 */
package com.dalderio.musicplayer.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

class PlayerViewModel : ViewModel() {
    private val repository: PlayerStateRepository = PlayerStateRepository.getInstance()
    val position: LiveData<Int> = repository.position
    val title: LiveData<String> = repository.title
    val progress: LiveData<Int> = repository.progress
    val playing: LiveData<Boolean> = repository.playing
    val started: LiveData<Boolean> = repository.started
}
