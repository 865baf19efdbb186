/*
 * Keeps one Volley request queue for the whole process: the getter builds it from the application
 * context on first read and returns that same queue on every later read.
 */
package de.pririrel.driveonweb.services.dow.operation_services

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import de.pririrel.driveonweb.services.DowApplication

object DowVolleyService {
    private var globalRequestQueue: RequestQueue? = null
    val requestQueue: RequestQueue
        get() {
            if (globalRequestQueue == null) {
                globalRequestQueue = Volley.newRequestQueue(DowApplication.applicationContext())
            }
            return globalRequestQueue!!
        }
}
