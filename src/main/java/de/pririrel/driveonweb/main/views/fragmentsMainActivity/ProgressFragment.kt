/*
 * Inflates the progress_activity layout as this fragment's view and keeps it in rootView; the
 * class is open so other fragments can extend it.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import de.pririrel.driveonweb.R

open class ProgressFragment : Fragment() {

    private lateinit var rootView: View
    lateinit var recyclerview: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Passing false leaves attaching the view to the fragment manager, while container only
        // supplies layout parameters.
        val view = inflater.inflate(
            R.layout.progress_activity,
            container,
            false
        )
        rootView = view
        return rootView
    }



}
