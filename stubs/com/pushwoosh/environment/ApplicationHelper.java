// Stand-in for the push SDK's application helper: Environment.setup only constructs it; no member is called.
package com.pushwoosh.environment;

import android.content.Context;

public class ApplicationHelper {
    public ApplicationHelper(Context context) {
    }
}
