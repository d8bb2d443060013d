// Stand-in for the push SDK's statistics reporter interface.
package com.pushwoosh.core.report;

public interface Reporter {
    void report(ReportType type, ReportData<?> data);
}
