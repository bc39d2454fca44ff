/*
 * Inflates the subclass's layout as the fragment's view and offers a hook that reports background
 * work.
 */
package common.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment that shows the layout named by [getLayoutId].
 */
abstract class BaseFragment : Fragment() {
    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    /**
     * True while the fragment has work running in the background; clicks are ignored then. No
     * fragment of this app hands work to a background thread.
     */
    open fun hasBackgroundTask(): Boolean = false
}
