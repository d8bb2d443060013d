// Stands in for the Firebase Realtime Database client's snapshots, listeners, errors, server values and
// transactions (com.google.firebase.database), not served on Maven Central.
package com.google.firebase.database

class DataSnapshot internal constructor(val ref: DatabaseReference, internal val node: Any?, internal val order: List<String>? = null) {
    val key: String? get() = ref.key

    /** HashMap, ArrayList, Long, Double, Boolean, String or null, as Firebase reads them. */
    val value: Any? get() = Tree.export(node)

    /** The stand-in keeps no priorities, so the export form is the plain value. */
    fun getValue(useExportFormat: Boolean): Any? = value

    /**
     * Only casts the plain value, so a model class fails with ClassCastException, unlike Firebase,
     * which maps the stored fields onto it.
     */
    fun <T : Any> getValue(type: Class<T>): T? = value?.let { type.kotlin.javaObjectType.cast(it) }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: GenericTypeIndicator<T>): T? = value as T?

    fun exists() = node != null

    val children: Iterable<DataSnapshot> get() = keys().map { child(it) }

    val childrenCount: Long get() = keys().size.toLong()

    fun child(path: String) = DataSnapshot(ref.child(path), Tree.get(node, segments(path)))

    internal fun keys(): List<String> = order ?: (node as? Map<*, *>)?.keys?.map { it as String }.orEmpty()
}

class DatabaseError internal constructor(val message: String)

/** Names the generic type to read a value as; the stand-in reads every value in its plain form. */
abstract class GenericTypeIndicator<T>

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}

object ServerValue {
    /** Placeholder that the database replaces by its clock (ms) when it is written. */
    @JvmField val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

class MutableData internal constructor(var value: Any?)

object Transaction {
    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(internal val value: Any?)

    @JvmStatic fun success(resultData: MutableData) = Result(resultData.value)
}
