// Stand-in for Firebase Auth's phone verification: "sends" a random 6-digit code that tests read back with lastCodeSent(phone).
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.firebase.FirebaseException
import java.util.UUID

class PhoneAuthProvider private constructor() {

    /** Lets a later request for the same number send a new code before the timeout. */
    class ForceResendingToken internal constructor(internal val phone: String)

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(exception: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    private class Verification(val phone: String, val code: String)

    companion object {
        const val PROVIDER_ID = "phone"
        private val verifications = HashMap<String, Verification>()
        private val lastCodes = HashMap<String, String>()
        private val pendingUntil = HashMap<String, Long>()
        private val e164 = Regex("\\+[1-9][0-9]{7,14}")

        /**
         * Sends a new code to the number and reports it through onCodeSent on the main thread. As with the
         * real service, a repeated request for a number whose code has not timed out sends nothing unless
         * it carries that number's resend token.
         */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val handler = Handler(Looper.getMainLooper())
            val phone = options.phoneNumber
            if (!e164.matches(phone)) {
                val e = FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect. Please enter the phone number in a format " +
                        "that can be parsed into E.164 format. E.164 phone numbers are written in the format " +
                        "[+][country code][subscriber number including area code].")
                handler.post { options.callbacks.onVerificationFailed(e) }
                return
            }
            val now = SystemClock.elapsedRealtime()
            val resend = options.forceResendingToken?.phone == phone
            if (!resend && now < (pendingUntil[phone] ?: Long.MIN_VALUE)) return
            val verificationId = UUID.randomUUID().toString().replace("-", "")
            val code = FirebaseAuth.randomDigits(6)
            verifications[verificationId] = Verification(phone, code)
            lastCodes[phone] = code
            pendingUntil[phone] = now + options.timeoutMillis
            handler.post { options.callbacks.onCodeSent(verificationId, ForceResendingToken(phone)) }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        /** The last code "sent" by SMS to this number (as given to setPhoneNumber), or null. */
        fun lastCodeSent(phone: String): String? = lastCodes[phone]

        internal fun clearStandIn() {
            verifications.clear()
            lastCodes.clear()
            pendingUntil.clear()
        }

        /** Checks the code and returns the verified number; the verification is used up. */
        internal fun verifiedPhone(credential: PhoneAuthCredential): String {
            val verification = verifications[credential.verificationId]
                ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid.")
            if (credential.smsCode != verification.code) {
                throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid. Please resend " +
                        "the verification code sms and be sure to use the verification code provided by the user.")
            }
            verifications.remove(credential.verificationId)
            pendingUntil.remove(verification.phone)
            return verification.phone
        }

        /** The account of the verified number, created with a new uid when the number has none. */
        internal fun accountFor(credential: PhoneAuthCredential): Account {
            val phone = verifiedPhone(credential)
            return FirebaseAuth.findByPhone(phone)
                ?: Account(FirebaseAuth.newUid(), null, null, phone).also { FirebaseAuth.accounts.add(it) }
        }
    }
}
