/*
 * Exposes only the position value of the shared player state repository, read-only.
 */
package com.dalderio.musicplayer.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

class PositionViewModel : ViewModel() {
    private val repository: PlayerStateRepository = PlayerStateRepository.getInstance()
    val position: LiveData<Int> = repository.position
}
