package cajon

import android.graphics.Bitmap

/**
 * One row of the drawer menu: its icon and its label.
 */
class ItemsMenu(var imagen: Bitmap?, var titulo: String)
