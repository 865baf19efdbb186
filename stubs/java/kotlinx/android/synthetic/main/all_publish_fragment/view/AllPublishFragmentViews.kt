// Stand-in for the view accessors of all_publish_fragment that the retired Kotlin Android Extensions
// plugin generated (kotlinx.android.synthetic), which no registry serves: each looks the view up by id.
package kotlinx.android.synthetic.main.all_publish_fragment.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.pririrel.driveonweb.R

val View.publishItemsRecyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.publishItemsRecyclerView)!!

val View.swipe_refresh_layout: SwipeRefreshLayout get() = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
