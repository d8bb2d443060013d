// Stands in for GeoFire for Android (com.firebase:geofire-android), which the code names only in its obfuscated
// form `c.b.a.*`, so the names stay: `d_2` GeoFire, `d_2.c_2` its CompletionListener, `e_2` GeoLocation, `f`
// GeoQuery, `h` GeoQueryEventListener. Locations are stored in the Realtime Database stand-in as GeoFire stores
// their coordinates (`<ref>/<key>` = {l: [latitude, longitude]}; no geohash, as nothing reads one); a query watches
// the whole node and reports to its one listener the keys within its radius (km, as Location.distanceBetween
// measures), then onGeoQueryReady, on the main looper.
package c.b.a

import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/** GeoLocation */
data class e_2(val latitude: Double, val longitude: Double)

/** GeoFire: `f` = setLocation, `d` = queryAtLocation. */
class d_2(private val ref: DatabaseReference) {
    /** GeoFire.CompletionListener */
    interface c_2 {
        fun onComplete(key: String?, error: DatabaseError?)
    }

    fun f(key: String, location: e_2, listener: c_2) {
        val entry = mapOf("l" to listOf(location.latitude, location.longitude))
        ref.child(key).setValue(entry, DatabaseReference.CompletionListener { error, _ -> listener.onComplete(key, error) })
    }

    /** A query around [center]; with no center it holds no keys. */
    fun d(center: e_2?, radius: Double) = f(ref, center, radius)
}

/** GeoQuery: `k` = addGeoQueryEventListener, `x` = setRadius, `v` = removeAllListeners. */
class f internal constructor(private val ref: DatabaseReference, private val center: e_2?, private var radius: Double) {
    private var listener: h? = null
    private var all: Map<String, e_2>? = null
    private var inside = mapOf<String, e_2>()

    private val watcher = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val first = all == null
            all = snapshot.children.mapNotNull { child ->
                val l = (child.child("l").value as? List<*>)?.map { (it as? Number)?.toDouble() }
                val lat = l?.getOrNull(0)
                val lon = l?.getOrNull(1)
                if (lat != null && lon != null) child.key!! to e_2(lat, lon) else null
            }.toMap()
            update(first)
        }

        override fun onCancelled(error: DatabaseError) { listener?.onGeoQueryError(error) }
    }

    /** Each query gets its one listener right after it is made, which starts the watch. */
    fun k(listener: h) {
        this.listener = listener
        ref.addValueEventListener(watcher)
    }

    fun x(radius: Double) {
        this.radius = radius
        onMain { if (all != null) update(true) }
    }

    fun v() {
        ref.removeEventListener(watcher)
        listener = null
    }

    /** Reports keys that came in, moved within or left the circle, then (after a load) that the query is ready. */
    private fun update(ready: Boolean) {
        val listener = listener ?: return
        val now = all.orEmpty().filterValues { center != null && distanceKm(center, it) <= radius }
        now.forEach { (key, location) ->
            val before = inside[key]
            if (before == null) listener.onKeyEntered(key, location)
            else if (before != location) listener.onKeyMoved(key, location)
        }
        (inside.keys - now.keys).forEach { key -> listener.onKeyExited(key) }
        inside = now
        if (ready) listener.onGeoQueryReady()
    }

    private fun distanceKm(a: e_2, b: e_2): Double {
        val results = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results)
        return results[0] / 1000.0
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
