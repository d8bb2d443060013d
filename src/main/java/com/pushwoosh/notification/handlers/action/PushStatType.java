/*
 * Singleton report type that tags reports as push statistics. The private constructor keeps
 * INSTANCE as the only object.
 */
package com.pushwoosh.notification.handlers.action;

import com.pushwoosh.core.report.ReportType;

final class PushStatType implements ReportType {
    private static final PushStatType INSTANCE = new PushStatType();

    private PushStatType() {
    }

    public static ReportType get() {
        return INSTANCE;
    }

    @Override
    public String getType() {
        return "pushStat";
    }
}
