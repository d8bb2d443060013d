// Stands in for the app's backend: the Cloud Functions that react to Realtime Database writes (no client line
// does their work). A trigger runs on the main looper after a write changes data at a path matching its pattern.
package com.google.firebase.database

object ServerFunctions {
    private class Trigger(val pattern: List<String>, val run: (Map<String, String>, DataSnapshot, DataSnapshot) -> Unit)

    private val triggers = mutableListOf<Trigger>()

    /** Runs [run] when data at a path matching [pattern] (e.g. "user_likes/{a}/{b}") changes, with the wildcard values. */
    fun onWrite(pattern: String, run: (params: Map<String, String>, before: DataSnapshot, after: DataSnapshot) -> Unit) {
        triggers += Trigger(segments(pattern), run)
    }

    /** The backend's triggers, registered once when the database starts. */
    internal fun start() {
        // Two users who like each other are a match: the backend opens a chat for them.
        onWrite("user_likes/{a}/{b}") { params, before, after ->
            val a = params.getValue("a")
            val b = params.getValue("b")
            if (!before.exists() && after.exists() && InMemoryStore.read(listOf("user_likes", b, a)) != null && chatBetween(a, b) == null) {
                createChat(a, b)
            }
        }
    }

    /** The id of a chat that [a] has with [b], if any. */
    fun chatBetween(a: String, b: String): String? = (InMemoryStore.read(listOf("user_chats", a)) as? Map<*, *>)?.keys
        ?.map { it as String }?.firstOrNull { InMemoryStore.read(listOf("chats", it, "occupants", b)) != null }

    /** Opens a chat between [a] and [b] and lists it under both users' user_chats; returns its id. */
    fun createChat(a: String, b: String): String {
        val root = FirebaseDatabase.getInstance().reference
        val chatId = root.child("chats").push().key!!
        root.updateChildren(mapOf(
            "chats/$chatId" to mapOf("created_at" to ServerValue.TIMESTAMP, "updated_at" to ServerValue.TIMESTAMP, "occupants" to mapOf(a to 0, b to 0)),
            "user_chats/$a/$chatId" to true,
            "user_chats/$b/$chatId" to true
        ))
        return chatId
    }

    /** Called by the store after each write, from the tree before and after it; unchanged subtrees are skipped. */
    internal fun written(old: Any?, new: Any?) = triggers.toList().forEach { match(it, 0, emptyList(), emptyMap(), old, new) }

    private fun match(trigger: Trigger, i: Int, path: List<String>, params: Map<String, String>, old: Any?, new: Any?) {
        if (old === new) return
        if (i == trigger.pattern.size) {
            val ref = DatabaseReference(path)
            if (old != new) InMemoryStore.post { trigger.run(params, DataSnapshot(ref, old), DataSnapshot(ref, new)) }
            return
        }
        val segment = trigger.pattern[i]
        val wildcard = segment.startsWith("{")
        val keys = if (wildcard) (old as? Map<*, *>)?.keys.orEmpty() + (new as? Map<*, *>)?.keys.orEmpty() else setOf(segment)
        for (key in keys.map { it as String }) {
            val next = if (wildcard) params + (segment.trim('{', '}') to key) else params
            match(trigger, i + 1, path + key, next, Tree.get(old, listOf(key)), Tree.get(new, listOf(key)))
        }
    }
}
