// Stand-in for Firebase Storage: objects are files under System.getProperty("storage.dir") ?: "target/storage", starting with the seed's.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import standins.Seed
import java.io.File

class FirebaseStorage private constructor() {

    /** The root of the bucket. */
    val reference: StorageReference
        get() = StorageReference("")

    /**
     * The reference behind a URL this stand-in handed out: a download URL (file:// under the storage
     * folder) or a "gs://bucket/path" URL.
     */
    fun getReferenceFromUrl(url: String): StorageReference {
        val uri = Uri.parse(url)
        val path = when (uri.scheme) {
            "gs" -> uri.path.orEmpty()
            "file" -> {
                val file = File(uri.path.orEmpty()).canonicalFile
                val root = rootDir().canonicalFile
                require(file.path.startsWith(root.path + File.separator)) { "The storage Uri could not be parsed." }
                file.path.substring(root.path.length)
            }
            else -> throw IllegalArgumentException("The storage Uri could not be parsed.")
        }
        return StorageReference(path.trim('/'))
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance

        /** The folder holding the stored objects, one file per object path. */
        fun rootDir(): File = File(System.getProperty("storage.dir") ?: "target/storage").absoluteFile

        /** Deletes every stored object, then stores the seed's files (Seed.files()). */
        fun resetStandIn() {
            rootDir().deleteRecursively()
            Seed.files().forEach { (path, sample) -> sample.copyTo(StorageReference(path).file) }
        }

        /** The application context, for reading content:// uris (the stand-ins have no app set-up call). */
        internal fun appContext(): Context? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        } catch (e: Exception) {
            null
        }
    }
}
