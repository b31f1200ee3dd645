/*
 * Records every reference and listener pair given to add, in order, and then attaches the
 * listener, so listeners holds all subscriptions made through it.
 */
package nl.brileto.designtest.chat.utilites

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

// Keeps the listeners that the chat models add.
class ListnerKiller {
    val listeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    fun add(reference: DatabaseReference, listener: ValueEventListener) {
        synchronized(listeners) { listeners += reference to listener }
        reference.addValueEventListener(listener)
    }
}
