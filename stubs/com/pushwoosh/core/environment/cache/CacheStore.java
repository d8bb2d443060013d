// Stand-in for the push SDK's cache type: Environment only holds one; no member is called.
package com.pushwoosh.core.environment.cache;

public interface CacheStore {
}
