// Stand-in for Firebase Cloud Messaging's received message: the data map and an optional notification.
package com.google.firebase.messaging

class RemoteMessage internal constructor(
    val data: Map<String, String>,
    val notification: Notification?,
    val messageId: String?
) {
    class Notification(val title: String?, val body: String?)
}
