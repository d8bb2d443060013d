// Stand-in for the push SDK's cache: Environment.setup only constructs it; no member is called.
package com.pushwoosh.core.environment.cache;

import android.content.Context;

public class CacheStoreImpl implements CacheStore {
    public CacheStoreImpl(Context context) {
    }
}
