// Stand-in for Firebase Storage's reference: one object path, uploaded to and deleted from the storage folder.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class StorageReference internal constructor(
    /** Object path without leading slash, e.g. "Conductores/uid/Perfil/photo.jpg"; "" is the root. */
    val path: String
) {
    val name: String
        get() = path.substringAfterLast('/')

    internal val file: File
        get() = File(FirebaseStorage.rootDir(), path)

    fun child(pathString: String): StorageReference {
        val extra = pathString.split('/').filter { it.isNotEmpty() }.joinToString("/")
        require(extra.isNotEmpty()) { "childName cannot be null or empty" }
        return StorageReference(if (path.isEmpty()) extra else "$path/$extra")
    }

    /** Copies the file or content behind [uri] to this object. */
    fun putFile(uri: Uri?): UploadTask {
        requireNotNull(uri) { "uri cannot be null" }
        return try {
            val input = when (uri.scheme) {
                "file", null -> FileInputStream(uri.path)
                else -> FirebaseStorage.appContext()?.contentResolver?.openInputStream(uri)
                    ?: throw IOException("Cannot open $uri")
            }
            file.parentFile?.mkdirs()
            val size = input.use { src -> file.outputStream().use { src.copyTo(it) } }
            UploadTask(Tasks.forResult(UploadTask.TaskSnapshot(this, size)))
        } catch (e: IOException) {
            UploadTask(Tasks.forException(StorageException(StorageException.ERROR_UNKNOWN, "An unknown error occurred, please check the HTTP result code and inner exception for server response.", e)))
        }
    }

    /** A file:// uri of the stored object, which image loaders can open. */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(uri) else Tasks.forException(notFound())

    /** The download URL of this object, stored or not (the seed's {"__archivo": path} values). */
    internal val uri: Uri
        get() = Uri.Builder().scheme("file").path(file.path).build()

    fun delete(): Task<Void> =
        if (file.isFile && file.delete()) Tasks.forResult<Void>(null) else Tasks.forException(notFound())

    override fun toString(): String = "gs://standin-bucket/$path"

    private fun notFound() = StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", null)
}
