/*
 * Passes the shared database together with the current user to the callback, or a Fail when nobody
 * is signed in; the callback runs before getDatabase returns.
 */
package nl.brileto.designtest.chat.utilites

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import nl.brileto.designtest.utilities.Try

object ChatBuilder {
    fun getDatabase(callback: (Try<Pair<FirebaseDatabase, FirebaseUser>>) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        callback(if (user == null) Try.Fail(Exception("Not signed in")) else Try.Success(FirebaseDatabase.getInstance() to user))
    }
}
