// Stand-in for Firebase Auth: email/password and phone sign-in against accounts loaded from the seed.
package com.google.firebase.auth

import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import standins.Seed
import java.security.SecureRandom

/** One sign-in account; email and password are null for an account made by phone sign-in. */
internal class Account(val uid: String, var email: String?, var password: String?, var phone: String?)

class FirebaseAuth private constructor() {

    /** The signed-in user, or null after [signOut]. */
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        requireNotEmpty(email)
        requireNotEmpty(password)
        return signInWithCredential(EmailAuthCredential(email, password))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = try {
            when (credential) {
                is EmailAuthCredential -> checkPassword(credential)
                is PhoneAuthCredential -> PhoneAuthProvider.accountFor(credential)
                else -> throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
            }
        } catch (e: FirebaseAuthException) {
            return Tasks.forException(e)
        }
        val user = FirebaseUser(account)
        // Kept only in memory here, whereas Firebase Auth keeps the signed-in user across app
        // restarts.
        currentUser = user
        // The task is already complete when returned, whereas Firebase Auth's sign-in tasks finish
        // later, after a server request.
        return Tasks.forResult(AuthResult(user))
    }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        requireNotEmpty(email)
        return try {
            val account = findByEmail(checkEmailFormat(email)) ?: throw userNotFound()
            // No email is sent here, unlike Firebase Auth; the stored address is only recorded for
            // sentPasswordResetEmails.
            sentResetEmails.add(account.email!!)
            Tasks.forResult<Void>(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    fun fetchSignInMethodsForEmail(email: String): Task<SignInMethodQueryResult> {
        requireNotEmpty(email)
        return try {
            val account = findByEmail(checkEmailFormat(email))
            val methods = if (account?.password != null) listOf(EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD) else emptyList()
            Tasks.forResult(SignInMethodQueryResult(methods))
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    fun signOut() {
        currentUser = null
        FirebaseFirestore.getInstance().signedOut()
    }

    internal fun checkPassword(credential: EmailAuthCredential): Account {
        val account = findByEmail(checkEmailFormat(credential.email)) ?: throw userNotFound()
        if (account.password != credential.password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        return account
    }

    companion object {
        private val instance = FirebaseAuth()
        internal val accounts = mutableListOf<Account>()
        private val sentResetEmails = mutableListOf<String>()
        private val random = SecureRandom()

        init {
            loadAccounts()
        }

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Addresses a password-reset email was sent to, oldest first. */
        fun sentPasswordResetEmails(): List<String> = sentResetEmails.toList()

        /** Reloads the accounts from the seed, signs out and clears sent emails and SMS codes. */
        fun resetStandIn() {
            instance.signOut()
            sentResetEmails.clear()
            PhoneAuthProvider.clearStandIn()
            loadAccounts()
        }

        private fun loadAccounts() {
            accounts.clear()
            val list = Seed.json()["auth"] as? List<*> ?: return
            for (entry in list) {
                val o = entry as Map<*, *>
                accounts.add(Account(o["uid"] as String, o["email"] as String?, o["password"] as String?, o["phone"] as String?))
            }
        }

        internal fun findByEmail(email: String): Account? =
            accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

        internal fun findByPhone(phone: String): Account? = accounts.firstOrNull { it.phone == phone }

        internal fun newUid(): String {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            return (1..28).map { chars[random.nextInt(chars.length)] }.joinToString("")
        }

        internal fun randomDigits(count: Int): String = (1..count).map { random.nextInt(10) }.joinToString("")

        internal fun requireNotEmpty(value: String?) {
            require(!value.isNullOrEmpty()) { "Given String is empty or null" }
        }

        internal fun checkEmailFormat(email: String): String {
            if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            }
            return email.trim()
        }

        internal fun checkPasswordStrength(password: String) {
            if (password.length < 6) {
                throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]", "Password should be at least 6 characters")
            }
        }

        private fun userNotFound() = FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
            "There is no user record corresponding to this identifier. The user may have been deleted.")
    }
}
