/*
 * Turns the String tag on a binding layout's root into that layout's binding; only song_element's
 * tag maps, and any other tag gives null.
 */
package androidx.databinding

import android.view.View
import com.dalderio.musicplayer.databinding.SongElementBinding

/**
 * Maps the root tag of each binding layout of the app to its binding, as the data binding compiler
 * would generate it; this build runs no such compiler.
 */
class DataBinderMapperImpl {
    fun getDataBinder(view: View, tag: String): ViewDataBinding? = when (tag) {
        "layout/song_element_0" -> SongElementBinding(view)
        else -> null
    }
}
