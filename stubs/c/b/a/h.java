// Stands in for GeoFire's GeoQueryEventListener (obfuscated `c.b.a.h`; see GeoFire.kt). Like the real one it
// is a Java interface, so its parameters are platform types: implementers may take them nullable or not.
package c.b.a;

import com.google.firebase.database.DatabaseError;

public interface h {
    void onKeyEntered(String key, e_2 location);

    void onKeyExited(String key);

    void onKeyMoved(String key, e_2 location);

    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
