// Stand-in for Firestore's @ServerTimestamp annotation (marks Date fields filled by the server).
package com.google.firebase.firestore

/** Marks a Date/Timestamp field of a model class as set by the server; toObject reads it like any other field. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp
