// Stand-in for the Maps SDK's MapStyleOptions: holds the JSON text of a map style.
package com.google.android.gms.maps.model

import android.content.Context

class MapStyleOptions(val json: String) {
    companion object {
        /** Reads the raw resource as UTF-8 text; a null context throws like the SDK's non-null parameter. */
        @JvmStatic
        fun loadRawResourceStyle(context: Context?, resourceId: Int): MapStyleOptions {
            val resources = (context ?: throw NullPointerException("context is null")).resources
            val text = resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
            return MapStyleOptions(text)
        }
    }
}
