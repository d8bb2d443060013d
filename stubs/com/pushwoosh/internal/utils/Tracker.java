// Stand-in for the push SDK's message tracker: deliveries are queued and sent to the statistics
// server by update(), which the rich-media display also calls.
package com.pushwoosh.internal.utils;

import com.pushwoosh.PushComponents;
import com.pushwoosh.core.report.ReportData;
import com.pushwoosh.core.report.ReportType;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private static final ReportType DELIVERY = () -> "messageDelivery";
    private final List<String> delivered = new ArrayList<>();

    public synchronized void trackDelivered(String hash) {
        delivered.add(hash);
        update();
    }

    public synchronized void update() {
        for (String hash : delivered) {
            PushComponents.getInstance().getStatServer().report(DELIVERY, new ReportData<>(hash));
        }
        delivered.clear();
    }
}
