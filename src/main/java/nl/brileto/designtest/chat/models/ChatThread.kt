/*
 * Parses one chatThreads node into its users, acceptance flags, last message time and messages
 * keyed by timestamp, and follows that node through a listener kept by ListnerKiller.
 */
package nl.brileto.designtest.chat.models

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import nl.brileto.designtest.chat.utilites.ListnerKiller
import nl.brileto.designtest.utilities.Try

class ChatThread(val chatThreadId: String, data: Map<*, *>) {
    class ChatMessage(val message: String)

    /**
     * Each cast throws when its field is missing or has another type; inside
     * getThreadAddChangelistener that ends as Try.Fail.
     */
    val toUser = data["toUser"] as String
    val fromUser = data["fromUser"] as String
    val lastMessageTimestamp = data["lastMessageTimestamp"].toString()
    val messages = (data["messages"] as Map<*, *>).entries.associate { (timestamp, message) ->
        timestamp.toString() to ChatMessage((message as Map<*, *>)["message"] as String)
    }
    /**
     * Only a stored true counts; a missing or false flag reads false.
     */
    val toAccepted = data["toAccepted"] == true
    val fromAccepted = data["fromAccepted"] == true

    companion object {
        // Follows chatThreads/chatThreadId; a missing thread is Success(null).
        fun getThreadAddChangelistener(database: FirebaseDatabase, listenerKiller: ListnerKiller, chatThreadId: String,
                                       callback: (Try<ChatThread?>) -> Unit) {
            listenerKiller.add(database.getReference("chatThreads/$chatThreadId"), ValueEventListener { snapshot ->
                callback(Try.of { (snapshot.value as Map<*, *>?)?.let { ChatThread(chatThreadId, it) } })
            })
        }
    }
}
