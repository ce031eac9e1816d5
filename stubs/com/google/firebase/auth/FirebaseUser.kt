// Stand-in for Firebase Auth's user: a view of one stand-in account that can link, reauthenticate and change its password.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(private val account: Account) {

    val uid: String
        @JvmName("uidValue") get() = account.uid

    val email: String?
        get() = account.email

    val phoneNumber: String?
        get() = account.phone

    /** Java-style getter; the code calls both `uid` and `getUid()`. */
    fun getUid(): String = account.uid

    /** Adds an email/password (or a phone) sign-in to this account. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        // The returned Task has already finished when this returns, whether it succeeded or
        // failed, unlike Firebase, where it completes later.
        try {
            when (credential) {
                is EmailAuthCredential -> {
                    val email = FirebaseAuth.checkEmailFormat(credential.email)
                    if (account.password != null) throw alreadyLinked()
                    val owner = FirebaseAuth.findByEmail(email)
                    if (owner != null && owner !== account) {
                        throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
                    }
                    FirebaseAuth.checkPasswordStrength(credential.password)
                    account.email = email
                    account.password = credential.password
                }
                is PhoneAuthCredential -> {
                    if (account.phone != null) throw alreadyLinked()
                    val owner = PhoneAuthProvider.verifiedPhone(credential)
                    if (FirebaseAuth.findByPhone(owner) != null) {
                        throw FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account.")
                    }
                    account.phone = owner
                }
                else -> throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
            }
        } catch (e: FirebaseAuthException) {
            return Tasks.forException(e)
        }
        return Tasks.forResult(AuthResult(this))
    }

    /** Confirms the user's own credential again; a wrong password or another user's credential fails. */
    fun reauthenticate(credential: AuthCredential): Task<Void> {
        try {
            val owner = when (credential) {
                is EmailAuthCredential -> FirebaseAuth.getInstance().checkPassword(credential)
                is PhoneAuthCredential -> FirebaseAuth.findByPhone(PhoneAuthProvider.verifiedPhone(credential)) ?: throw mismatch()
                else -> throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
            }
            if (owner.uid != account.uid) throw mismatch()
        } catch (e: FirebaseAuthException) {
            return Tasks.forException(e)
        }
        return Tasks.forResult<Void>(null)
    }

    /**
     * This stub never asks for a recent sign-in, unlike Firebase, which can fail with
     * FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
     */
    fun updatePassword(password: String): Task<Void> {
        FirebaseAuth.requireNotEmpty(password)
        try {
            FirebaseAuth.checkPasswordStrength(password)
        } catch (e: FirebaseAuthException) {
            return Tasks.forException(e)
        }
        account.password = password
        return Tasks.forResult<Void>(null)
    }

    private fun mismatch() = FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
        "The supplied credentials do not correspond to the previously signed in user.")

    private fun alreadyLinked() =
        FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.")
}
