// Stand-in for the push SDK's report type: the name a statistic is filed under.
package com.pushwoosh.core.report;

public interface ReportType {
    String getType();
}
