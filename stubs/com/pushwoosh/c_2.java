// Stand-in for the Pushwoosh client entry point, which MainApplication calls only in obfuscated
// form (com.pushwoosh.c_2.g().j()); the served Pushwoosh has no such type. g() gives the one
// instance and j() asks for push registration, which is recorded here; the push notifications
// issue joins it to the handler chains.
package com.pushwoosh;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    private boolean registrationRequested;

    public static c_2 g() {
        return INSTANCE;
    }

    public void j() {
        registrationRequested = true;
    }
}
