// Stand-in for Firebase Auth's results: the signed-in user, and the sign-in methods of an email.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)

class SignInMethodQueryResult internal constructor(private val methods: List<String>) {
    fun getSignInMethods(): List<String>? = methods
}
