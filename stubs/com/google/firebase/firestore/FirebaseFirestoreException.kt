// Stand-in for FirebaseFirestoreException: the error of a failed Firestore operation.
package com.google.firebase.firestore

/** A failed store operation, with a [code] telling why. */
class FirebaseFirestoreException(message: String, val code: Code, cause: Throwable? = null) : Exception(message, cause) {

    /** Why an operation failed. */
    enum class Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, ABORTED, FAILED_PRECONDITION, PERMISSION_DENIED }
}
