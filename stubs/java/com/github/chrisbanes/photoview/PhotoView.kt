// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry serves. The app only
// shows images in it and sets its visibility and rotation, so it is a plain ImageView.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr)
