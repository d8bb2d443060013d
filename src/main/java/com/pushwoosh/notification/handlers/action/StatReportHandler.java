/*
 * Reports a push statistic carrying the notification hash. Local and silent notifications are
 * skipped, and nothing happens when the reporter is null.
 */
package com.pushwoosh.notification.handlers.action;

import android.os.Bundle;

import com.pushwoosh.core.report.ReportData;
import com.pushwoosh.core.report.Reporter;
import com.pushwoosh.notification.PushBundle;

public class StatReportHandler implements ActionHandler {
    private Reporter reporter;

    public StatReportHandler(Reporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void handle(Bundle notification) {
        if (PushBundle.isLocal(notification) || PushBundle.isSilent(notification)) {
            return;
        }
        String hash = PushBundle.getHash(notification);
        // The field is not final, so it is read once into a local before the null check.
        Reporter currentReporter = this.reporter;
        if (currentReporter != null) {
            currentReporter.report(PushStatType.get(), new ReportData<>(hash));
        }
    }
}
