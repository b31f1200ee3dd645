// Stand-in for Firebase Realtime Database, which no registry here serves: a small in-memory tree of maps.
// Data goes in with setValue; a value listener gets the current value when it is added and on each change
// at, above or under its path.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()
    private val listeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    internal fun set(path: List<String>, value: Any?) {
        val changed = synchronized(this) {
            var node = root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node[key] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[key] = it }
            }
            // An emptied map stays as an empty map here, while Firebase drops a node without
            // children, so that node reads null.
            if (value == null) node.remove(path.last()) else node[path.last()] = copy(value)
            listeners.filter { (reference, _) -> reference.path.zip(path).all { it.first == it.second } }
        }
        // Listeners run at once on the calling thread, here and when added, unlike Firebase, which
        // delivers their events later on the main thread.
        changed.forEach { (reference, listener) -> listener.onDataChange(snapshot(reference.path)) }
    }

    internal fun listen(reference: DatabaseReference, listener: ValueEventListener) {
        synchronized(this) { listeners += reference to listener }
        listener.onDataChange(snapshot(reference.path))
    }

    @Synchronized private fun snapshot(path: List<String>) =
        DataSnapshot(copy(path.fold<String, Any?>(root) { node, key -> (node as? Map<*, *>)?.get(key) }))

    private fun copy(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(HashMap()) { (key, child) -> key.toString() to copy(child) } else value

    companion object {
        private val instance = FirebaseDatabase()

        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, internal val path: List<String>) {
    fun setValue(value: Any?) = database.set(path, value)

    fun addValueEventListener(listener: ValueEventListener) = listener.also { database.listen(this, it) }
}

class DataSnapshot(val value: Any?)

fun interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
}
