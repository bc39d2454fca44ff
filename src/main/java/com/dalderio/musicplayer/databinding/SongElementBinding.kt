/*
 * Looks up the three text views of a song row once, then fills them from the Track set under
 * BR.track whenever bindings run.
 */
package com.dalderio.musicplayer.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.dalderio.musicplayer.BR
import com.dalderio.musicplayer.R
import com.dalderio.musicplayer.library.Track

/**
 * The binding of layout/song_element.xml: shows the title, artist and length of its [Track].
 */
class SongElementBinding(root: View) : ViewDataBinding(root) {
    private val textTitle: TextView = root.findViewById(R.id.textTitle)
    private val textArtist: TextView = root.findViewById(R.id.textArtist)
    private val textTime: TextView = root.findViewById(R.id.textTime)
    private var track: Track? = null

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Other variable ids are refused with false; a value that is not a Track makes the cast
        // throw.
        if (variableId != BR.track) return false
        track = value as Track?
        return true
    }

    override fun executePendingBindings() {
        // With no track set, all three views are emptied.
        textTitle.text = track?.getTitle()
        textArtist.text = track?.getArtist()
        textTime.text = track?.getFormattedDuration()
    }
}
