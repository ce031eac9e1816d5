// Stand-in for the Maps SDK's BitmapDescriptor and BitmapDescriptorFactory: a marker image.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** [bitmap] is null when the resource could not be decoded (e.g. a vector drawable) or no map was attached yet. */
class BitmapDescriptor internal constructor(val resourceId: Int, val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    /** Set by SupportMapFragment when it attaches; used to decode resources. */
    internal var context: Context? = null

    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor {
        val bitmap = context?.let { BitmapFactory.decodeResource(it.resources, resourceId) }
        return BitmapDescriptor(resourceId, bitmap)
    }
}
