package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import android.widget.Toast

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.services.DowApplication

import okhttp3.Response

/**
 * Handles the response.
 *
 * Creates a SwipedDeleteResponseHandler.
 *
 * @param callback The swipe callback of the fragment showing the list.
 */
class SwipedDeleteResponseHandler(private val callback : SwipeDeleteItemTouchHelperCallback
) : (Response?) -> Unit {
    /**
     * The response is not inspected, and may be null; every call shows the success toast and
     * refreshes the list.
     */
    override operator fun invoke(response: Response?) {
        callback.fragment.activity?.runOnUiThread {
            // The application context keeps the toast independent of the activity.
            Toast.makeText(DowApplication.applicationContext(),
                    R.string.success_delete,
                    Toast.LENGTH_SHORT).show()
            callback.fragment.getViewModel().refreshAllExplorerItems(callback.fragment.getParentId())
        }
    }
}
