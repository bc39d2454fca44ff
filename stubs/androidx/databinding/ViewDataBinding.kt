// Stand-in for the data binding runtime's ViewDataBinding (androidx.databinding), which no registry
// here serves: only the members that SongListAdapter calls.
package androidx.databinding

import android.view.View

/**
 * Binds the variables of one binding layout to the views below [root].
 */
abstract class ViewDataBinding(val root: View) {
    /** Holds [value] under [variableId]; false when the layout has no such variable. */
    abstract fun setVariable(variableId: Int, value: Any?): Boolean

    /** Writes the held variables into the views at once. */
    abstract fun executePendingBindings()
}
