// Stand-in for the data binding runtime's DataBindingUtil (androidx.databinding), which no registry
// here serves: only bind(View), the member SongListAdapter calls.
package androidx.databinding

import android.view.View

object DataBindingUtil {
    /** The app's mapper, written where the data binding compiler would generate it. */
    private val mapper = DataBinderMapperImpl()

    /**
     * Returns the binding of the layout that [root] was inflated from, found through the tag the
     * layout gives its root, or null when [root] is not the root of a binding layout.
     */
    @JvmStatic
    fun <T : ViewDataBinding> bind(root: View): T? {
        // A root lacking a known layout tag gives null here; the library throws.
        val tag = root.tag as? String ?: return null
        @Suppress("UNCHECKED_CAST")
        return mapper.getDataBinder(root, tag) as T?
    }
}
