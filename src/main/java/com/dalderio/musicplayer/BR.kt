/*
 * Holds the variable id that SongElementBinding's setVariable accepts.
 */
package com.dalderio.musicplayer

/**
 * Ids of the data binding variables of the app's layouts.
 */
object BR {
    const val track = 1
}
