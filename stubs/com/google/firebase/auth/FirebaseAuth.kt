// Stand-in for Firebase Authentication, a sign-in service: one signed-in user until signOut().
package com.google.firebase.auth

class FirebaseUser(val uid: String)

class FirebaseAuth private constructor() {
    /**
     * Signed in from the start without any sign-in call, unlike Firebase.
     */
    var currentUser: FirebaseUser? = FirebaseUser("user")
        private set

    fun signOut() { currentUser = null }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance() = instance
    }
}
