// Stand-in for Firebase Auth's credentials: an email/password pair or a phone verification id with its SMS code.
package com.google.firebase.auth

/**
 * Only provider is declared here; Firebase's AuthCredential also declares getSignInMethod.
 */
abstract class AuthCredential internal constructor() {
    abstract val provider: String
}

class EmailAuthCredential internal constructor(val email: String, internal val password: String) : AuthCredential() {
    override val provider: String get() = EmailAuthProvider.PROVIDER_ID
}

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String?) : AuthCredential() {
    override val provider: String get() = PhoneAuthProvider.PROVIDER_ID
}

object EmailAuthProvider {
    const val PROVIDER_ID = "password"
    const val EMAIL_PASSWORD_SIGN_IN_METHOD = "password"
    const val EMAIL_LINK_SIGN_IN_METHOD = "emailLink"

    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential {
        FirebaseAuth.requireNotEmpty(email)
        FirebaseAuth.requireNotEmpty(password)
        return EmailAuthCredential(email, password)
    }
}
