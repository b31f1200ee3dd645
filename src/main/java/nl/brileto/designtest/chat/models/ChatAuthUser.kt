/*
 * Holds the chat thread ids of one user, read from the database through a listener that the given
 * ListnerKiller records.
 */
package nl.brileto.designtest.chat.models

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import nl.brileto.designtest.chat.utilites.ListnerKiller
import nl.brileto.designtest.utilities.Try

class ChatAuthUser(val chatThreads: List<String>) {

    companion object {
        // Follows users/uid/chatThreads, whose keys are the user's chat thread ids.
        fun getAuthUserContinous(database: FirebaseDatabase, listenerKiller: ListnerKiller, uid: String,
                                 callback: (Try<ChatAuthUser>) -> Unit) {
            // A missing node gives an empty list, and a value that is not a map becomes Try.Fail;
            // {a: true, b: true} gives [a, b].
            listenerKiller.add(database.getReference("users/$uid/chatThreads"), ValueEventListener { snapshot ->
                callback(Try.of { ChatAuthUser((snapshot.value as Map<*, *>?)?.keys?.map { it.toString() } ?: listOf()) })
            })
        }
    }
}
