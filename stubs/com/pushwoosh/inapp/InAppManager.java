// Stand-in for the push SDK's in-app manager: the in-app resource server that would serve a rich-media
// code can't be reached here, so a received code is only logged.
package com.pushwoosh.inapp;

import com.pushwoosh.internal.utils.PWLog;

public final class InAppManager {
    private static final InAppManager INSTANCE = new InAppManager();

    public static InAppManager getInstance() {
        return INSTANCE;
    }

    public void handleRichMedia(String code) {
        PWLog.debug("Rich media received: " + code);
    }
}
