// Stand-in for the push SDK's preference migration: Environment only holds one; no member is called
// and these preferences have no older format to migrate from.
package com.pushwoosh.internal.platform.prefs.migration;

public class PrefsMigration {
}
