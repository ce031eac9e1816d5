// Stand-in for Firebase Auth's phone verification options: number, timeout, activity, callbacks and resend token.
package com.google.firebase.auth

import android.app.Activity
import java.util.concurrent.TimeUnit

class PhoneAuthOptions private constructor(
    val phoneNumber: String,
    val timeoutMillis: Long,
    val activity: Activity?,
    val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    val forceResendingToken: PhoneAuthProvider.ForceResendingToken?
) {
    /**
     * The auth instance is kept here but never read, unlike Firebase, where verification runs
     * through the FirebaseAuth instance given to the options.
     */
    class Builder internal constructor(@Suppress("unused") private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var timeoutMillis: Long? = null
        private var activity: Activity? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        private var token: PhoneAuthProvider.ForceResendingToken? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { timeoutMillis = unit.toMillis(timeout) }
        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = apply { this.token = token }

        fun build(): PhoneAuthOptions {
            val phone = requireNotNull(phoneNumber?.takeIf { it.isNotEmpty() }) { "You must specify a phone number." }
            val cb = requireNotNull(callbacks) { "You must specify callbacks on your PhoneAuthOptions." }
            val timeout = requireNotNull(timeoutMillis) { "You must specify an auto-retrieval timeout." }
            require(timeout in 0..120_000) { "We only support 0-120 seconds for sms-auto-retrieval timeout" }
            return PhoneAuthOptions(phone, timeout, activity, cb, token)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}
