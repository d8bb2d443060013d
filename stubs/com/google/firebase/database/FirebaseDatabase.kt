// Stands in for the Firebase Realtime Database client (com.google.firebase.database), which is not served on
// Maven Central: one in-memory tree for the whole process, with listeners called back on the main looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference get() = DatabaseReference(emptyList())

    fun getReference(path: String) = DatabaseReference(segments(path))

    fun goOnline() { InMemoryStore.write(listOf(CONNECTED to true)) }

    fun goOffline() { InMemoryStore.write(listOf(CONNECTED to false)) }

    companion object {
        private val database by lazy { FirebaseDatabase().also { ServerFunctions.start() } }

        @JvmStatic fun getInstance(): FirebaseDatabase = database
    }
}

internal val CONNECTED = listOf(".info", "connected")

internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

/** The database itself: an immutable tree (each write copies the maps along its path), listeners and triggers. */
object InMemoryStore {
    private class Registration(val query: Query, val listener: Any) {
        var last: DataSnapshot? = null
        var active = true
    }

    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private var pushTime = 0L
    private var pushCount = 0L

    init { reset() }

    /** For tests: starts again from an empty database (connected) without listeners. */
    @Synchronized fun reset() {
        registrations.onEach { it.active = false }.clear()
        root = Tree.set(null, CONNECTED, true)
    }

    @Synchronized internal fun read(path: List<String>): Any? = Tree.get(root, path)

    internal fun post(action: () -> Unit) { Handler(Looper.getMainLooper()).post(action) }

    /** Applies every (path, value) in one step, then queues the events it causes and runs the triggers. */
    internal fun write(updates: List<Pair<List<String>, Any?>>) {
        val values = updates.map { (path, value) -> path to Tree.normalize(value) }
        synchronized(this) {
            val old = root
            root = values.fold(old) { node, (path, value) -> Tree.set(node, path, value) }
            for (reg in registrations.toList()) {
                if (Tree.get(old, reg.query.path) !== Tree.get(root, reg.query.path)) deliver(reg, reg.query.snapshot(root))
            }
            ServerFunctions.written(old, root)
        }
    }

    internal fun update(ref: DatabaseReference, updates: List<Pair<List<String>, Any?>>, listener: DatabaseReference.CompletionListener?): Task<Void> {
        write(updates)
        val done = TaskCompletionSource<Void>()
        post { done.setResult(null); listener?.onComplete(null, ref) }
        return done.task
    }

    internal fun transact(ref: DatabaseReference, handler: Transaction.Handler) {
        synchronized(this) {
            // doTransaction runs once, on the current value; Firebase may run it again after a
            // conflict, the first time often with a cached or null value.
            write(listOf(ref.path to handler.doTransaction(MutableData(Tree.export(read(ref.path)))).value))
        }
        val after = DataSnapshot(ref, read(ref.path))
        post { handler.onComplete(null, true, after) }
    }

    @Synchronized internal fun listen(query: Query, listener: Any, once: Boolean) {
        val snapshot = query.snapshot(root)
        if (once) post { (listener as ValueEventListener).onDataChange(snapshot) }
        else deliver(Registration(query, listener).also { registrations += it }, snapshot)
    }

    @Synchronized internal fun unlisten(query: Query, listener: Any) {
        registrations.removeAll { reg -> (reg.listener === listener && reg.query.path == query.path).also { if (it) reg.active = false } }
    }

    /** Time-ordered unique key: 8 characters of milliseconds, then 12 of a counter, in an alphabet that sorts as ASCII. */
    @Synchronized internal fun pushId(): String {
        pushTime = maxOf(pushTime, System.currentTimeMillis())
        // The last 12 characters count up from zero, unlike Firebase, whose push ids put random
        // characters there.
        return encode(pushTime, 8) + encode(pushCount++, 12)
    }

    private fun encode(value: Long, length: Int) = String(CharArray(length) { i ->
        val shift = 6 * (length - 1 - i)
        PUSH_CHARS[(if (shift < 64) (value ushr shift) and 63 else 0).toInt()]
    })

    private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"

    /** Queues what [reg]'s listener should hear when its data becomes [now] (everything, on the first call). */
    private fun deliver(reg: Registration, now: DataSnapshot) {
        val before = reg.last
        reg.last = now
        val post = { action: () -> Unit -> post { if (reg.active) action() } }
        val listener = reg.listener
        if (listener is ValueEventListener) {
            if (before == null || before.node != now.node || before.order != now.order) post { listener.onDataChange(now) }
            return
        }
        listener as ChildEventListener
        val oldKeys = before?.keys().orEmpty().toSet()
        val newKeys = now.keys()
        (oldKeys - newKeys.toSet()).forEach { key -> post { listener.onChildRemoved(before!!.child(key)) } }
        // onChildMoved is never called here, unlike Firebase, which calls it when a child's place
        // in the order changes.
        newKeys.forEachIndexed { i, key ->
            val previous = newKeys.getOrNull(i - 1)
            if (key !in oldKeys) post { listener.onChildAdded(now.child(key), previous) }
            else if (Tree.get(before!!.node, listOf(key)) != Tree.get(now.node, listOf(key))) post { listener.onChildChanged(now.child(key), previous) }
        }
    }
}

/** Values as the database keeps them: maps (sorted by key) of Long, Double, Boolean, String or maps; no empty maps. */
@Suppress("UNCHECKED_CAST")
internal object Tree {
    private fun intKey(key: String) = key.toIntOrNull()?.takeIf { it.toString() == key }

    /** Integer keys first, numerically, then the others as strings. */
    val keyOrder = Comparator<String> { a, b ->
        val x = intKey(a)
        val y = intKey(b)
        when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

    private fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }

    /** The order of orderByValue/orderByChild: null, false, true, numbers, strings, maps. */
    fun compareValues(a: Any?, b: Any?): Int = rank(a).compareTo(rank(b)).takeIf { it != 0 } ?: when (a) {
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is String -> a.compareTo(b as String)
        else -> 0
    }

    fun get(node: Any?, path: List<String>): Any? = path.fold(node) { n, key -> (n as? Map<String, Any>)?.get(key) }

    fun set(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap<String, Any>(keyOrder).apply { (node as? Map<String, Any>)?.let { putAll(it) } }
        val child = set(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    fun normalize(v: Any?): Any? = when (v) {
        null, is Boolean, is String -> v
        is Double, is Float -> v.toDouble().let { d -> if (d % 1.0 == 0.0 && Math.abs(d) < 9.0e18) d.toLong() else d }
        is Number -> v.toLong()
        ServerValue.TIMESTAMP -> System.currentTimeMillis()
        is Map<*, *> -> TreeMap<String, Any>(keyOrder).apply { v.forEach { (k, x) -> normalize(x)?.let { put(k.toString(), it) } } }.ifEmpty { null }
        is List<*> -> normalize(v.withIndex().associate { (i, x) -> i.toString() to x })
        else -> throw IllegalArgumentException("Cannot store a ${v.javaClass.name} in the database")
    }

    /** Read form: maps keyed 0..n (at least half present) come back as lists, other maps as HashMaps. */
    fun export(node: Any?): Any? {
        val map = node as? Map<String, Any> ?: return node
        val indices = map.keys.map { intKey(it) ?: -1 }
        if (indices.all { it >= 0 } && indices.max() < 2 * map.size) {
            return ArrayList<Any?>().apply { for (i in 0..indices.max()) add(export(map[i.toString()])) }
        }
        return HashMap<String, Any?>().apply { map.forEach { (k, x) -> put(k, export(x)) } }
    }
}
