/*
 * Produces an upright copy of an image given by a content Uri. The EXIF orientation is read from a
 * stream, and the full image is decoded separately through MediaStore from the same Uri. The image
 * is rotated by 90, 180 or 270 degrees to match, and the result is saved as a new MediaStore
 * image. The Uri of that new entry is returned. If the stream cannot be opened or an IOException
 * occurs, null is returned instead.
 */
package perfil

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException

class RotateImage {
    fun rotar(fileUri: Uri, activity: Activity) : Uri? {
        return try {
            var mUri : Uri? = null
            // openInputStream can return null, in which case the block is skipped and mUri stays
            // null; use closes the stream when the block ends.
            activity.contentResolver.openInputStream(fileUri)?.use {
                val exif: ExifInterface
                val orientation: Int
                // The ExifInterface(InputStream) constructor needs API 24; below that AndroidX's
                // ExifInterface reads the same stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    exif = ExifInterface(it)
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                } else {
                    orientation = androidx.exifinterface.media.ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                }
                Log.e("ORIENTATION", orientation.toString())
                Log.e("ORIENTATION", ExifInterface.ORIENTATION_ROTATE_90.toString())
                Log.e("ORIENTATION", ExifInterface.ORIENTATION_ROTATE_180.toString())
                Log.e("ORIENTATION", ExifInterface.ORIENTATION_ROTATE_270.toString())

                var rotate = 0F
                // Mirrored and transposed orientations fall into else and get no rotation. For
                // example, ORIENTATION_ROTATE_90 gives a 90-degree clockwise turn.
                rotate = when (orientation){
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                    else -> 0F
                }
                val matrix = Matrix()
                matrix.postRotate(rotate)
                Log.e("fileUri!!.path", fileUri.path.toString())
                val bitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, Uri.parse(
                    fileUri.toString()))
                // For 90 or 270 degrees the width and height swap, so a 4000x3000 bitmap becomes
                // 3000x4000; true turns on filtering for smoother edges.
                val rotatedMyBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                val bytes = ByteArrayOutputStream()
                rotatedMyBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                // insertImage writes the bitmap as a new image titled "Title" and returns its
                // content URI as a string.
                val path = MediaStore.Images.Media.insertImage(activity.contentResolver, rotatedMyBitmap, "Title", null)
                mUri = Uri.parse(path.toString())
                Log.e("todo", "beiedwedwed")

            }
            return mUri
        } catch (io: IOException) {
            Log.e("ORIENTATION", io.printStackTrace().toString())
            io.printStackTrace()
            return null
        }

    }
}
