// Stand-in for Firestore's EventListener and ListenerRegistration (snapshot listener callback and handle).
package com.google.firebase.firestore

/** Receives a snapshot, or an error, each time the watched data changes. */
fun interface EventListener<in T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Handle of a snapshot listener; [remove] stops further callbacks. */
interface ListenerRegistration {
    fun remove()
}
