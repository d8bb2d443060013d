// Stands in for the Firebase Realtime Database client's Query and DatabaseReference
// (com.google.firebase.database), not served on Maven Central; they read and write the in-memory InMemoryStore.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import java.util.TreeMap

open class Query internal constructor(
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val start: Any? = null,
    private val end: Any? = null,
    private val last: Int? = null,
    private val endBeforeKey: String? = null
) {
    private fun copy(orderBy: String? = this.orderBy, start: Any? = this.start, end: Any? = this.end, last: Int? = this.last,
                     endBeforeKey: String? = this.endBeforeKey) = Query(path, orderBy, start, end, last, endBeforeKey)

    /**
     * Any limit is accepted here: zero gives no children and a negative value makes snapshot throw
     * from takeLast, where Firebase rejects a limit below 1 with IllegalArgumentException.
     */
    fun limitToLast(limit: Int): Query = copy(last = limit)
    /**
     * A second orderBy call here silently replaces the first ordering, where Firebase throws
     * IllegalArgumentException when orderBy calls are combined on one query.
     */
    fun orderByKey(): Query = copy(orderBy = BY_KEY)
    fun orderByValue(): Query = copy(orderBy = BY_VALUE)
    fun orderByChild(path: String): Query = copy(orderBy = path)
    /**
     * Calling startAt again replaces the earlier bound, and endAt does the same, where Firebase
     * throws IllegalArgumentException for a repeated start or end bound.
     */
    fun startAt(value: Double): Query = copy(start = value)
    fun startAt(value: String): Query = copy(start = value)
    fun endAt(value: Double): Query = copy(end = value)
    fun endAt(value: String): Query = copy(end = value)
    /** Ends before [value], or before [key] among the children at [value]; a null key ends before them all. */
    fun endBefore(value: Double, key: String?): Query = copy(end = value, endBeforeKey = key ?: "")

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { InMemoryStore.listen(this, it, false) }
    fun addChildEventListener(listener: ChildEventListener): ChildEventListener = listener.also { InMemoryStore.listen(this, it, false) }
    fun addListenerForSingleValueEvent(listener: ValueEventListener) = InMemoryStore.listen(this, listener, true)
    fun removeEventListener(listener: ValueEventListener) = InMemoryStore.unlisten(this, listener)
    fun removeEventListener(listener: ChildEventListener) = InMemoryStore.unlisten(this, listener)

    /** What this query sees of the tree [root]: the node, or its children ordered, bounded and limited. */
    @Suppress("UNCHECKED_CAST")
    internal fun snapshot(root: Any?): DataSnapshot {
        val ref = DatabaseReference(path)
        val node = Tree.get(root, path)
        if (orderBy == null && start == null && end == null && last == null) return DataSnapshot(ref, node)
        val map = node as? Map<String, Any> ?: emptyMap()
        val byKey = orderBy == null || orderBy == BY_KEY
        val compare: (Any?, Any?) -> Int = if (byKey) { a, b -> Tree.keyOrder.compare(a as String, b as String) } else Tree::compareValues
        val sortValues = map.keys.associateWith { key ->
            when (orderBy) { null, BY_KEY -> key; BY_VALUE -> map[key]; else -> Tree.get(map[key], segments(orderBy)) }
        }
        var keys = map.keys
            .filter { (start == null || compare(sortValues[it], start) >= 0) && (end == null || compare(sortValues[it], end).let { c ->
                c < 0 || c == 0 && (endBeforeKey == null || Tree.keyOrder.compare(it, endBeforeKey) < 0) }) }
            .sortedWith { a, b -> compare(sortValues[a], sortValues[b]).takeIf { it != 0 } ?: Tree.keyOrder.compare(a, b) }
        last?.let { keys = keys.takeLast(it) }
        val shown = TreeMap<String, Any>(Tree.keyOrder).apply { keys.forEach { put(it, map.getValue(it)) } }
        return DataSnapshot(ref, shown.ifEmpty { null }, keys)
    }

    private companion object {
        const val BY_KEY = "\$key"
        const val BY_VALUE = "\$value"
    }
}

class DatabaseReference internal constructor(path: List<String>) : Query(path) {
    val key: String? get() = path.lastOrNull()

    fun child(path: String) = DatabaseReference(this.path + segments(path))

    fun push() = child(InMemoryStore.pushId())

    fun setValue(value: Any?): Task<Void> = InMemoryStore.update(this, listOf(path to value), null)

    fun setValue(value: Any?, listener: CompletionListener) { InMemoryStore.update(this, listOf(path to value), listener) }

    /** The stand-in keeps no priorities, so [priority] is dropped. */
    fun setValue(value: Any?, priority: Any?, listener: CompletionListener) = setValue(value, listener)

    fun removeValue(): Task<Void> = setValue(null)

    fun removeValue(listener: CompletionListener) = setValue(null, listener)

    /** Multi-path update: each key is a path below this reference; a null value removes it. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        InMemoryStore.update(this, update.map { (key, value) -> path + segments(key) to value }, null)

    fun updateChildren(update: Map<String, Any?>, listener: CompletionListener) {
        InMemoryStore.update(this, update.map { (key, value) -> path + segments(key) to value }, listener)
    }

    fun runTransaction(handler: Transaction.Handler) = InMemoryStore.transact(this, handler)

    override fun equals(other: Any?) = other is DatabaseReference && other.path == path

    override fun hashCode() = path.hashCode()

    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }
}
