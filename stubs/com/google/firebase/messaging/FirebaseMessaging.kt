// Stand-in for Firebase Cloud Messaging's client: one registration token per install, kept in the app's SharedPreferences.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {

    /** This install's registration token, created on first use. */
    val token: Task<String>
        get() {
            val context = MessagingStandIn.appContext()
                ?: return Tasks.forException(IllegalStateException("Default FirebaseApp is not initialized in this process."))
            return Tasks.forResult(MessagingStandIn.token(context))
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
