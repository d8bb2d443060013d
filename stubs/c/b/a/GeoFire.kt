// Stands in for GeoFire for Android (com.firebase:geofire-android), which the code names only in its obfuscated
// form `c.b.a.*`, so the names stay: `d_2` GeoFire, `d_2.c_2` its CompletionListener, `e_2` GeoLocation, `f`
// GeoQuery, `h` GeoQueryEventListener. Locations are stored in the Realtime Database stand-in as GeoFire stores
// them (`<ref>/<key>` = {g: geohash, l: [latitude, longitude]}); a query watches the whole node and reports the
// keys within its radius (km, great-circle distance), then onGeoQueryReady, on the main looper.
package c.b.a

import android.os.Handler
import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** GeoLocation */
data class e_2(val latitude: Double, val longitude: Double)

/** GeoFire: `f` = setLocation, `d` = queryAtLocation. */
class d_2(private val ref: DatabaseReference) {
    /** GeoFire.CompletionListener */
    interface c_2 {
        fun onComplete(key: String?, error: DatabaseError?)
    }

    fun f(key: String, location: e_2, listener: c_2) {
        val entry = mapOf("g" to geohash(location), "l" to listOf(location.latitude, location.longitude))
        ref.child(key).setValue(entry, DatabaseReference.CompletionListener { error, _ -> listener.onComplete(key, error) })
    }

    /** A query around [center]; with no center it holds no keys. */
    fun d(center: e_2?, radius: Double) = f(ref, center, radius)

    private fun geohash(location: e_2): String {
        val lat = doubleArrayOf(-90.0, 90.0)
        val lon = doubleArrayOf(-180.0, 180.0)
        val hash = StringBuilder()
        var ch = 0
        var bit = 0
        var even = true
        while (hash.length < 10) {
            val range = if (even) lon else lat
            val mid = (range[0] + range[1]) / 2
            val high = (if (even) location.longitude else location.latitude) >= mid
            if (high) range[0] = mid else range[1] = mid
            ch = ch * 2 + if (high) 1 else 0
            even = !even
            if (++bit == 5) {
                hash.append("0123456789bcdefghjkmnpqrstuvwxyz"[ch])
                ch = 0
                bit = 0
            }
        }
        return hash.toString()
    }
}

/** GeoQuery: `k` = addGeoQueryEventListener, `x` = setRadius, `v` = removeAllListeners. */
class f internal constructor(private val ref: DatabaseReference, private val center: e_2?, private var radius: Double) {
    private val listeners = mutableListOf<h>()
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

        override fun onCancelled(error: DatabaseError) = listeners.toList().forEach { it.onGeoQueryError(error) }
    }

    fun k(listener: h) {
        listeners += listener
        if (listeners.size == 1 && all == null) ref.addValueEventListener(watcher)
        else if (all != null) onMain {
            inside.forEach { (key, location) -> listener.onKeyEntered(key, location) }
            listener.onGeoQueryReady()
        }
    }

    fun x(radius: Double) {
        this.radius = radius
        onMain { if (all != null) update(true) }
    }

    fun v() {
        ref.removeEventListener(watcher)
        listeners.clear()
        all = null
        inside = emptyMap()
    }

    /** Reports keys that came in, moved within or left the circle, then (after a load) that the query is ready. */
    private fun update(ready: Boolean) {
        val now = all.orEmpty().filterValues { center != null && distanceKm(center, it) <= radius }
        val targets = listeners.toList()
        now.forEach { (key, location) ->
            val before = inside[key]
            if (before == null) targets.forEach { it.onKeyEntered(key, location) }
            else if (before != location) targets.forEach { it.onKeyMoved(key, location) }
        }
        (inside.keys - now.keys).forEach { key -> targets.forEach { it.onKeyExited(key) } }
        inside = now
        if (ready) targets.forEach { it.onGeoQueryReady() }
    }

    private fun distanceKm(a: e_2, b: e_2): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val s = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0088 * asin(sqrt(s))
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
