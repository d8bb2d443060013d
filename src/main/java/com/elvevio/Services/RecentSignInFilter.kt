package com.elvevio.Services

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * Pages through users ordered by last_sign_in, moving back from the
 * oldest timestamp of the previous page. A page smaller than the limit
 * marks the filter as exhausted.
 */
class RecentSignInFilter(
    private val dbRef: DatabaseReference,
    private val limit: Int
) {

    var isExhausted: Boolean = false
        private set

    /** Cursor for the next page; set to the oldest last_sign_in seen and the key of its first user. */
    private var cursor: Long = Long.MAX_VALUE
    private var cursorKey: String? = null

    fun fetchNextPage(
        block: (DataSnapshot) -> Unit,
        onExhausted: () -> Unit
    ) {
        if (isExhausted) {
            onExhausted()
            return
        }

        // endBefore leaves out the cursor user and the users tied with it that the previous page
        // held, so no user comes back on the next page.
        dbRef.orderByChild("last_sign_in")
            .endBefore(cursor.toDouble(), cursorKey)
            .limitToLast(limit)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val size = snapshot.childrenCount
                    // A short page sets isExhausted, and the next call goes straight to
                    // onExhausted.
                    if (size < limit) {
                        isExhausted = true
                    }

                    val timestamps = snapshot.children
                        .mapNotNull { child ->
                            (child.value as? Map<*, *>)?.get("last_sign_in") as? Long
                        }

                    // An empty page resets the cursor to Long.MAX_VALUE, but a page that small
                    // also sets isExhausted.
                    cursor = timestamps.minOrNull() ?: Long.MAX_VALUE
                    cursorKey = snapshot.children.firstOrNull { (it.value as? Map<*, *>)?.get("last_sign_in") == cursor }?.key
                    block(snapshot)
                }

                // A cancelled query reports onExhausted but does not set isExhausted, so a later
                // call queries again.
                override fun onCancelled(error: DatabaseError) {
                    onExhausted()
                }
            })
    }
}
