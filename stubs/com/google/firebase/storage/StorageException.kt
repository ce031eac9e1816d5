// Stand-in for Firebase Storage's exception: an error code and message.
package com.google.firebase.storage

import com.google.firebase.FirebaseException

class StorageException internal constructor(val errorCode: Int, message: String, cause: Throwable?) :
    FirebaseException(message) {
    init {
        if (cause != null) initCause(cause)
    }

    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
