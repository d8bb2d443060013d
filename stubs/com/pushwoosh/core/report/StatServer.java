// Stand-in for the push statistics server, which can't be reached here: it keeps each report it is
// sent, as "type:data", in the order sent.
package com.pushwoosh.core.report;

import java.util.ArrayList;
import java.util.List;

public class StatServer implements Reporter {
    private final List<String> reports = new ArrayList<>();

    @Override
    public synchronized void report(ReportType type, ReportData<?> data) {
        reports.add(type.getType() + ":" + data.getData());
    }

    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }
}
