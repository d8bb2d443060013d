// Stand-in for the push SDK's message tracker: each delivery is sent to the statistics server as it
// is tracked.
package com.pushwoosh.internal.utils;

import com.pushwoosh.PushComponents;
import com.pushwoosh.core.report.ReportData;
import com.pushwoosh.core.report.ReportType;

public class Tracker {
    private static final ReportType DELIVERY = () -> "messageDelivery";

    public void trackDelivered(String hash) {
        PushComponents.getInstance().getStatServer().report(DELIVERY, new ReportData<>(hash));
    }

    /** Called after a rich media is recorded; deliveries are sent as they are tracked, so none waits. */
    public void update() {
    }
}
